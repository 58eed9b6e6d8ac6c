// Stand-in for Accelerated Rendering's MeshType: how meshes are built. A client mesh keeps the
// collected vertices and writes them into an accelerated consumer on every draw.
package com.github.argon4w.acceleratedrendering.core.meshes;

import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders.IAcceleratedVertexConsumer;
import com.github.argon4w.acceleratedrendering.core.meshes.collectors.MeshCollector;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum MeshType {
    CLIENT;

    private static final Logger LOGGER = LoggerFactory.getLogger("AcceleratedRendering");
    private static int built;

    public IMesh.Builder getBuilder() {
        return collector -> {
            List<float[]> vertices = ((MeshCollector) collector).vertices();
            LOGGER.info("Built client mesh #{} of {} vertices", ++built, vertices.size());
            return new ClientMesh(vertices);
        };
    }

    private record ClientMesh(List<float[]> vertices) implements IMesh {
        /** Each vertex with this colour, light and overlay, through the consumer's current transform. */
        @Override
        public void write(IAcceleratedVertexConsumer consumer, int color, int light, int overlay) {
            VertexConsumer target = (VertexConsumer) consumer;
            float alpha = (color >>> 24) / 255.0F;
            float red = (color >> 16 & 0xFF) / 255.0F;
            float green = (color >> 8 & 0xFF) / 255.0F;
            float blue = (color & 0xFF) / 255.0F;
            for (float[] v : vertices) {
                target.m_5954_(v[0], v[1], v[2], red, green, blue, alpha, 0.0F, 0.0F, overlay, light, v[3], v[4], v[5]);
            }
        }
    }
}
