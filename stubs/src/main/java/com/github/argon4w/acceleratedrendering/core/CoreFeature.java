// Stand-in for Accelerated Rendering's CoreFeature: which pass is rendering, and mesh collectors.
package com.github.argon4w.acceleratedrendering.core;

import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders.IAcceleratedVertexConsumer;
import com.github.argon4w.acceleratedrendering.core.meshes.collectors.IMeshCollector;

public final class CoreFeature {
    private CoreFeature() {
    }

    /** The stand-in host opens no accelerated level, hand or GUI pass. */
    public static boolean isRenderingLevel() {
        return false;
    }

    public static boolean isRenderingHand() {
        return false;
    }

    public static boolean isRenderingGui() {
        return false;
    }

    public static IMeshCollector createMeshCollector(IAcceleratedVertexConsumer consumer) {
        throw new UnsupportedOperationException("no accelerated buffers in the stand-in host");
    }
}
