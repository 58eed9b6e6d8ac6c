// Stand-in for Accelerated Rendering's IMesh: a built mesh written into an accelerated consumer.
package com.github.argon4w.acceleratedrendering.core.meshes;

import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders.IAcceleratedVertexConsumer;
import com.github.argon4w.acceleratedrendering.core.meshes.collectors.IMeshCollector;

public interface IMesh {
    void write(IAcceleratedVertexConsumer consumer, int color, int light, int overlay);

    interface Builder {
        IMesh build(IMeshCollector collector);
    }
}
