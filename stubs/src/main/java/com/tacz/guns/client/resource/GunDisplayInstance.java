// Stand-in for the gun mod's GunDisplayInstance: a loaded gun display with its built gun model.
package com.tacz.guns.client.resource;

import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.resource.pojo.display.gun.GunDisplay;
import com.tacz.guns.client.resource.pojo.model.BedrockModelPOJO;
import com.tacz.guns.client.resource.pojo.model.BedrockVersion;

import net.minecraft.resources.ResourceLocation;

public class GunDisplayInstance {
    private final GunDisplay display;
    private BedrockGunModel gunModel;

    public GunDisplayInstance(GunDisplay display) {
        this.display = display;
        warmUpModel();
    }

    /** The gun model, or null when its geometry could not be read. */
    public BedrockGunModel getGunModel() {
        return gunModel;
    }

    /** Builds the gun model if it is not built yet. */
    public void warmUpModel() {
        if (gunModel != null || display.getModelLocation() == null) {
            return;
        }
        BedrockModelPOJO pojo = ClientAssetsManager.INSTANCE.getBedrockModelPOJO(display.getModelLocation());
        if (pojo != null) {
            gunModel = new BedrockGunModel(pojo, BedrockVersion.isNewVersion(pojo) ? BedrockVersion.NEW : BedrockVersion.LEGACY);
        }
    }

    public ResourceLocation getModelTexture() {
        return display.getModelTexture();
    }
}
