/*
 * Draws a charm's baked mesh through the Accelerated Rendering mod when it is installed and
 * enabled in config, and otherwise tells the caller to use its normal path. Calls reach the compat
 * class, which references that mod's types, only after the mod-loaded check. Any linkage or
 * runtime failure there turns the path off for the rest of the session.
 */
package com.NorveLix.taczcharms.client.compat;

import com.NorveLix.taczcharms.TaczCharms;
import com.NorveLix.taczcharms.TaczCharmsConfig;
import com.NorveLix.taczcharms.client.render.CharmBakedMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraftforge.fml.ModList;

public final class AcceleratedRenderingBridge {
    private static final String MOD_ID = "acceleratedrendering";
    /**
     * Set once after a failure and never reset, so later calls return false without touching the
     * compat class.
     */
    private static boolean disabled;

    private AcceleratedRenderingBridge() {
    }

    /**
     * Returns true only when the mesh was handed to the accelerated pipeline; false means the
     * caller must draw the mesh itself.
     */
    public static boolean renderBakedMesh(CharmBakedMesh mesh, PoseStack.Pose pose, VertexConsumer vertexConsumer,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        if (disabled || mesh == null || mesh.isEmpty() || pose == null || vertexConsumer == null
                || !TaczCharmsConfig.enableAcceleratedRendering()
                || !ModList.get().isLoaded(MOD_ID)) {
            return false;
        }
        try {
            return AcceleratedRenderingCharmCompat.renderBakedMesh(mesh, pose, vertexConsumer, packedLight, packedOverlay,
                    red, green, blue, alpha);
        } catch (LinkageError | RuntimeException ex) {
            disabled = true;
            TaczCharms.LOGGER.warn("Disabling Accelerated Rendering charm path; falling back to vanilla baked mesh rendering.", ex);
            return false;
        }
    }

    /**
     * Does not check the disabled flag, but a failure here still sets it.
     */
    public static void clearCaches() {
        if (!ModList.get().isLoaded(MOD_ID)) {
            return;
        }
        try {
            AcceleratedRenderingCharmCompat.clearCaches();
        } catch (LinkageError | RuntimeException ex) {
            disabled = true;
            TaczCharms.LOGGER.warn("Failed to clear Accelerated Rendering charm caches; disabling the accelerated charm path.", ex);
        }
    }
}
