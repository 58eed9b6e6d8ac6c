// Stand-in for the gun mod's GunDisplay: a gun display file naming the gun's model and texture.
package com.tacz.guns.client.resource.pojo.display.gun;

import net.minecraft.resources.ResourceLocation;

public class GunDisplay {
    private ResourceLocation model;
    private ResourceLocation texture;

    /** The bedrock geometry id. */
    public ResourceLocation getModelLocation() {
        return model;
    }

    /** The texture id (ns:path is drawn from ns:textures/path.png). */
    public ResourceLocation getModelTexture() {
        return texture;
    }
}
