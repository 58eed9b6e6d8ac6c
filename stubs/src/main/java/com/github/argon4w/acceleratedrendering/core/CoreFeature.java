// Stand-in for Accelerated Rendering's CoreFeature: which pass is rendering, and mesh collectors.
package com.github.argon4w.acceleratedrendering.core;

import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders.IAcceleratedVertexConsumer;
import com.github.argon4w.acceleratedrendering.core.meshes.collectors.IMeshCollector;
import com.github.argon4w.acceleratedrendering.core.meshes.collectors.MeshCollector;

public final class CoreFeature {
    /** The host's render passes. */
    public enum Pass { NONE, LEVEL, HAND, GUI }

    private static Pass pass = Pass.NONE;

    private CoreFeature() {
    }

    public static boolean isRenderingLevel() {
        return pass == Pass.LEVEL;
    }

    public static boolean isRenderingHand() {
        return pass == Pass.HAND;
    }

    public static boolean isRenderingGui() {
        return pass == Pass.GUI;
    }

    /** Set by the host as its world, hand or GUI pass begins, and back to NONE as it ends. */
    public static void setPass(Pass renderingPass) {
        pass = renderingPass;
    }

    public static IMeshCollector createMeshCollector(IAcceleratedVertexConsumer consumer) {
        return new MeshCollector();
    }
}
