// Stand-in for Accelerated Rendering's mesh collector: the consumer a decorated buffer hands out.
// It keeps each vertex's position and normal as written; flush makes the written vertices part of
// the mesh.
package com.github.argon4w.acceleratedrendering.core.meshes.collectors;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

public final class MeshCollector implements IMeshCollector, VertexConsumer {
    private final List<float[]> pending = new ArrayList<>();
    private final List<float[]> vertices = new ArrayList<>();
    private final float[] current = new float[6];

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        current[0] = (float) x;
        current[1] = (float) y;
        current[2] = (float) z;
        return this;
    }

    /** The colour is left out: a mesh takes its colour when it is written. */
    @Override
    public VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        current[3] = x;
        current[4] = y;
        current[5] = z;
        return this;
    }

    @Override
    public void m_5752_() {
        pending.add(current.clone());
    }

    @Override
    public void flush() {
        vertices.addAll(pending);
        pending.clear();
    }

    /** Position and normal of each flushed vertex. */
    public List<float[]> vertices() {
        return List.copyOf(vertices);
    }
}
