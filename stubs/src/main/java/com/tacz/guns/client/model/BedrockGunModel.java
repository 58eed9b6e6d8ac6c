// Stand-in for the gun mod's BedrockGunModel: the model a gun display draws.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.resource.pojo.model.BedrockModelPOJO;
import com.tacz.guns.client.resource.pojo.model.BedrockVersion;

import net.minecraft.world.item.ItemDisplayContext;

/** render is declared here too, so a hook can target the gun model's own draw. */
public class BedrockGunModel extends BedrockAnimatedModel {
    public BedrockGunModel(BedrockModelPOJO pojo, BedrockVersion version) {
        super(pojo, version);
    }

    @Override
    public void render(PoseStack poseStack, ItemDisplayContext context, VertexConsumer consumer, int light, int overlay) {
        super.render(poseStack, context, consumer, light, overlay);
    }
}
