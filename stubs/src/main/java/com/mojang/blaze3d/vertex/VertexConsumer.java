// Stand-in for Mojang's VertexConsumer: whole vertices, or a builder chain ended by endVertex.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    /** vertex(x, y, z). */
    VertexConsumer m_5483_(double x, double y, double z);

    /** color(r, g, b, a). */
    VertexConsumer m_85950_(float red, float green, float blue, float alpha);

    /** normal(x, y, z). */
    VertexConsumer m_5601_(float x, float y, float z);

    /** endVertex. */
    void m_5752_();

    /** vertex(matrix, x, y, z): the position after the matrix. */
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        org.joml.Vector4f position = matrix.transform(new org.joml.Vector4f(x, y, z, 1.0F));
        return m_5483_(position.x(), position.y(), position.z());
    }

    /** vertex: a whole vertex at once. */
    default void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
            float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
        m_5483_(x, y, z);
        m_85950_(red, green, blue, alpha);
        m_5601_(normalX, normalY, normalZ);
        m_5752_();
    }
}
