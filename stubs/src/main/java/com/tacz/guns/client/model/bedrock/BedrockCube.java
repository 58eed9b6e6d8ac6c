// Stand-in for the gun mod's BedrockCube: a cube of a part that draws its faces through a pose.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;
import org.joml.Vector4f;

public interface BedrockCube {
    void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
            float red, float green, float blue, float alpha);

    /**
     * The six faces of a box from min to max (pixels), in the order north, east, south, west, up,
     * down; rects[i] is that face's {u0, v0, u1, v1} in texture pixels, null for no face.
     */
    static BedrockPolygon[] faces(float[] min, float[] max, float[][] rects, float textureWidth, float textureHeight) {
        float x0 = min[0], y0 = min[1], z0 = min[2], x1 = max[0], y1 = max[1], z1 = max[2];
        // Corners of each face seen from outside: top left, bottom left, bottom right, top right.
        float[][][] corners = {
            {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}},
            {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}},
            {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}},
            {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}},
            {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}},
            {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}}};
        List<BedrockPolygon> polygons = new ArrayList<>();
        for (int face = 0; face < 6; face++) {
            float[] rect = rects[face];
            if (rect == null) {
                continue;
            }
            float[][] uv = {{rect[0], rect[1]}, {rect[0], rect[3]}, {rect[2], rect[3]}, {rect[2], rect[1]}};
            BedrockVertex[] vertices = new BedrockVertex[4];
            for (int i = 0; i < 4; i++) {
                float[] c = corners[face][i];
                vertices[i] = new BedrockVertex(c[0], c[1], c[2], uv[i][0] / textureWidth, uv[i][1] / textureHeight);
            }
            polygons.add(new BedrockPolygon(vertices));
        }
        return polygons.toArray(new BedrockPolygon[0]);
    }

    /** Each vertex is posed by the matrices and handed over whole. */
    static void compile(BedrockPolygon[] polygons, PoseStack.Pose pose, VertexConsumer consumer, int light,
            int overlay, float red, float green, float blue, float alpha) {
        for (BedrockPolygon polygon : polygons) {
            Vector3f normal = pose.m_252943_().transform(new Vector3f(polygon.normal)).normalize();
            for (BedrockVertex vertex : polygon.vertices) {
                Vector4f position = pose.m_252922_().transform(
                        new Vector4f(vertex.pos.x / 16.0F, vertex.pos.y / 16.0F, vertex.pos.z / 16.0F, 1.0F));
                consumer.m_5954_(position.x, position.y, position.z, red, green, blue, alpha,
                        vertex.u, vertex.v, overlay, light, normal.x, normal.y, normal.z);
            }
        }
    }
}
