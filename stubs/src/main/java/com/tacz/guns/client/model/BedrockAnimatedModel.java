// Stand-in for the gun mod's BedrockAnimatedModel: a bedrock model with a node named "root".
package com.tacz.guns.client.model;

import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.resource.pojo.model.BedrockModelPOJO;
import com.tacz.guns.client.resource.pojo.model.BedrockVersion;

public class BedrockAnimatedModel extends BedrockModel {
    public BedrockAnimatedModel(BedrockModelPOJO pojo, BedrockVersion version) {
        super(pojo, version);
    }

    /** The part named "root", or null. */
    public BedrockPart getRootNode() {
        return getNode("root");
    }
}
