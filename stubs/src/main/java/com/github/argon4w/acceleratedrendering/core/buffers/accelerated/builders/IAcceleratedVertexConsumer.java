// Stand-in for Accelerated Rendering's accelerated vertex consumer.
package com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders;

import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.renderers.IAcceleratedRenderer;
import com.github.argon4w.acceleratedrendering.core.meshes.collectors.IMeshCollector;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface IAcceleratedVertexConsumer {
    boolean isAccelerated();

    <T> void doRender(IAcceleratedRenderer<T> renderer, T context, Matrix4f pose, Matrix3f normal, int light, int overlay, int color);

    void beginTransform(Matrix4f pose, Matrix3f normal);

    void endTransform();

    VertexConsumer decorate(IMeshCollector collector);
}
