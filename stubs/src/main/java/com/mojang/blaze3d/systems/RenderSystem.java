// Stand-in for Mojang's RenderSystem: the projection matrix, shader colour and blend state.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static boolean blend;

    private RenderSystem() {
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    /** Set by the host before each frame. */
    public static void setProjectionMatrix(Matrix4f projection) {
        PROJECTION.set(projection);
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }
}
