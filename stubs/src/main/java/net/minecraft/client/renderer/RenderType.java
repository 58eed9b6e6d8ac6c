// Stand-in for Minecraft's RenderType: a name and the texture it samples.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final RenderType LINES = new RenderType("lines", null);
    private final String name;
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** entityCutoutNoCull of a texture. */
    public static RenderType m_110452_(ResourceLocation texture) {
        // A new instance each call, where Minecraft caches one per texture; equals compares name
        // and texture instead.
        return new RenderType("entity_cutout_no_cull", texture);
    }

    /** lines. */
    public static RenderType m_110504_() {
        return LINES;
    }

    public String name() {
        return name;
    }

    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType type && type.name.equals(name) && java.util.Objects.equals(type.texture, texture);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return name;
    }
}
