// Stand-in for Accelerated Rendering's VertexConsumerExtension: a consumer's accelerated view.
package com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders;

import com.mojang.blaze3d.vertex.VertexConsumer;

public final class VertexConsumerExtension {
    private VertexConsumerExtension() {
    }

    /** The real mod mixes the accelerated view into consumers; the host's buffers implement it here. */
    public static IAcceleratedVertexConsumer getAccelerated(VertexConsumer consumer) {
        return (IAcceleratedVertexConsumer) consumer;
    }
}
