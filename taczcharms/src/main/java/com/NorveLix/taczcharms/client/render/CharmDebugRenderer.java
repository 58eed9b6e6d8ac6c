/*
 * Draws debug wireframes for one charm: a short line along the anchor normal, a cross at the mass
 * position, box outlines, crosses at raw collision vertices and probe centers, and edges of each
 * compound part. Vertices, probe offsets and compound parts are placed relative to the mass
 * position, so none of them is drawn when it is null. Every shape is broken into straight segments
 * that go through line(). line() skips any segment with a non-finite end, so bad input drops
 * single segments instead of stopping the whole overlay.
 */
package com.NorveLix.taczcharms.client.render;

import com.NorveLix.taczcharms.client.physics.CharmCollisionBox;
import com.NorveLix.taczcharms.client.physics.CharmCollisionCompound;
import com.NorveLix.taczcharms.client.physics.CharmCollisionProbe;
import com.NorveLix.taczcharms.client.physics.convex.TransformedVertexConvexShape;
import com.NorveLix.taczcharms.client.physics.convex.VertexConvexShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class CharmDebugRenderer {
    /**
     * Twelve index pairs into the eight corners returned by corner(i). Each pair differs in
     * exactly one bit of the index: 1 and 3 differ in bit 1, and 0 and 4 differ in bit 2.
     */
    private static final int[][] BOX_EDGES = {
            {0, 1}, {1, 3}, {3, 2}, {2, 0},
            {4, 5}, {5, 7}, {7, 6}, {6, 4},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };
    /**
     * Number of chords in each ring drawn by ring(); 12 chords means each chord covers 30 degrees.
     */
    private static final int SPHERE_SEGMENTS = 12;

    private CharmDebugRenderer() {
    }

    /**
     * Every list and vector argument may be null, and each section checks only the inputs it
     * needs. Apart from line(), render uses only helpers defined here and adds no state between
     * calls.
     */
    static void render(PoseStack poseStack, MultiBufferSource bufferSource, Vector3f massPosition,
                       Vector3f anchorPosition, Vector3f anchorNormal, List<CharmCollisionProbe> probes, List<CharmCollisionBox> boxes,
                       List<Vector3f> rawCollisionVertices, CharmCollisionCompound compound) {
        if (poseStack == null || bufferSource == null) {
            return;
        }

        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110504_());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // The length check stops normalize() from dividing by a zero-length normal. After
        // normalizing, the segment is always 0.08 long, whatever the length of the input normal.
        if (anchorPosition != null && anchorNormal != null && finite(anchorPosition) && finite(anchorNormal)
                && anchorNormal.lengthSquared() > 1.0e-6F) {
            Vector3f normalEnd = new Vector3f(anchorNormal).normalize().mul(0.08F).add(anchorPosition);
            line(consumer, matrix, anchorPosition, normalEnd, 1.0F, 0.10F, 0.85F, 1.0F);
        }

        if (massPosition != null && finite(massPosition)) {
            renderMarker(consumer, matrix, massPosition, 0.012F, 0.20F, 1.0F, 0.20F);
        }

        if (boxes != null) {
            for (CharmCollisionBox box : boxes) {
                renderBox(consumer, matrix, box);
            }
        }

        // Raw vertices are offsets from the mass position. Each one gets a 0.0035 cross, and any
        // vertex that is null or non-finite is skipped.
        if (massPosition != null && rawCollisionVertices != null) {
            for (Vector3f vertex : rawCollisionVertices) {
                if (!finite(vertex)) {
                    continue;
                }
                Vector3f center = new Vector3f(massPosition).add(vertex);
                renderMarker(consumer, matrix, center, 0.0035F, 1.0F, 0.24F, 0.95F);
            }
        }

        if (massPosition != null && probes != null) {
            for (CharmCollisionProbe probe : probes) {
                // This skips a probe with a non-positive radius. A NaN radius still gets past this
                // test, because NaN <= 0 is false; renderProbe then rejects it.
                if (probe == null || !finite(probe.offset()) || probe.radius() <= 0.0F) {
                    continue;
                }
                Vector3f center = new Vector3f(massPosition).add(probe.offset());
                renderProbe(consumer, matrix, center, probe.radius());
            }
        }

        if (massPosition != null && compound != null && !compound.isEmpty()) {
            // The transform is a pure translation to the mass position. Each part shape is wrapped
            // rather than having its vertices copied, so part rotations come only from whatever
            // the part shape already holds.
            Matrix4f transform = new Matrix4f().translate(massPosition);
            for (CharmCollisionCompound.Part part : compound.parts()) {
                renderConvex(consumer, matrix, new TransformedVertexConvexShape(part.shape(), transform),
                        1.0F, 0.64F, 0.04F, 0.95F);
            }
        }

    }

    private static void renderBox(VertexConsumer consumer, Matrix4f matrix, CharmCollisionBox box) {
        if (box == null || !box.finite()) {
            return;
        }

        // Corners are fetched once into an array so that each corner, shared by three edges, is
        // computed a single time.
        Vector3f[] corners = new Vector3f[8];
        for (int i = 0; i < corners.length; i++) {
            corners[i] = box.corner(i);
        }

        for (int[] edge : BOX_EDGES) {
            line(consumer, matrix, corners[edge[0]], corners[edge[1]], 0.10F, 0.90F, 1.0F, 0.78F);
        }
    }

    private static void renderProbe(VertexConsumer consumer, Matrix4f matrix, Vector3f center, float radius) {
        if (!finite(center) || !Float.isFinite(radius) || radius <= 0.0F) {
            return;
        }

        // The arms scale with the radius but have a lower limit. A radius of 0.01 gives a tick of
        // 0.0042, while a radius of 0.002 would give 0.00084 and is raised to 0.0015.
        float tick = Math.max(radius * 0.42F, 0.0015F);
        line(consumer, matrix, new Vector3f(center).add(-tick, 0.0F, 0.0F),
                new Vector3f(center).add(tick, 0.0F, 0.0F), 1.0F, 0.94F, 0.18F, 1.0F);
        line(consumer, matrix, new Vector3f(center).add(0.0F, -tick, 0.0F),
                new Vector3f(center).add(0.0F, tick, 0.0F), 1.0F, 0.94F, 0.18F, 1.0F);
        line(consumer, matrix, new Vector3f(center).add(0.0F, 0.0F, -tick),
                new Vector3f(center).add(0.0F, 0.0F, tick), 1.0F, 0.94F, 0.18F, 1.0F);
    }

    private static void renderConvex(VertexConsumer consumer, Matrix4f matrix, VertexConvexShape shape,
                                     float red, float green, float blue, float alpha) {
        if (shape == null || shape.vertexCount() < 2) {
            return;
        }

        Vector3f a = new Vector3f();
        Vector3f b = new Vector3f();
        int count = shape.vertexCount();
        // Every unordered vertex pair is tested once (j starts at i + 1). Each test scans all
        // vertices again, so the cost grows with the cube of the vertex count. The two scratch
        // vectors are refilled in place instead of being allocated per pair.
        for (int i = 0; i < count; i++) {
            shape.vertex(i, a);
            for (int j = i + 1; j < count; j++) {
                shape.vertex(j, b);
                if (isLikelyHullEdge(shape, i, j)) {
                    line(consumer, matrix, a, b, red, green, blue, alpha);
                }
            }
        }
    }

    // A vertex pair counts as an edge when at most two other vertices lie closer to both of its ends.
    private static boolean isLikelyHullEdge(VertexConvexShape shape, int aIndex, int bIndex) {
        Vector3f a = shape.vertex(aIndex, new Vector3f());
        Vector3f b = shape.vertex(bIndex, new Vector3f());
        float distance = a.distance(b);
        // Coincident or non-finite vertex pairs are rejected here, so zero-length edges are never
        // drawn.
        if (!Float.isFinite(distance) || distance <= 1.0e-6F) {
            return false;
        }

        int closer = 0;
        Vector3f c = new Vector3f();
        for (int i = 0; i < shape.vertexCount(); i++) {
            if (i == aIndex || i == bIndex) {
                continue;
            }
            shape.vertex(i, c);
            // A vertex counts only if it is closer than the pair by more than 1.0e-5 at both ends,
            // so ties at the same distance do not count. In a unit square, a side has no closer
            // vertices. A diagonal of length about 1.414 has two vertices at distance 1 from both
            // of its ends, so both sides and diagonals pass.
            if (a.distance(c) < distance - 1.0e-5F && b.distance(c) < distance - 1.0e-5F) {
                closer++;
            }
        }
        return closer <= 2;
    }

    private static void renderMarker(VertexConsumer consumer, Matrix4f matrix, Vector3f center, float size,
                                     float red, float green, float blue) {
        line(consumer, matrix, new Vector3f(center).add(-size, 0.0F, 0.0F), new Vector3f(center).add(size, 0.0F, 0.0F), red, green, blue, 1.0F);
        line(consumer, matrix, new Vector3f(center).add(0.0F, -size, 0.0F), new Vector3f(center).add(0.0F, size, 0.0F), red, green, blue, 1.0F);
        line(consumer, matrix, new Vector3f(center).add(0.0F, 0.0F, -size), new Vector3f(center).add(0.0F, 0.0F, size), red, green, blue, 1.0F);
    }

    /**
     * The loop runs up to i == SPHERE_SEGMENTS, so the last point is at angle 2π and the ring
     * closes back on its first point.
     */
    private static void ring(VertexConsumer consumer, Matrix4f matrix, Vector3f center, float radius, int axis) {
        Vector3f previous = ringPoint(center, radius, axis, 0.0F);
        for (int i = 1; i <= SPHERE_SEGMENTS; i++) {
            float angle = (float) (Math.PI * 2.0 * i / SPHERE_SEGMENTS);
            Vector3f next = ringPoint(center, radius, axis, angle);
            line(consumer, matrix, previous, next, 1.0F, 0.56F, 0.04F, 0.82F);
            previous = next;
        }
    }

    /**
     * Axis 0 draws the circle in the YZ plane, axis 1 in the XZ plane, and any other value in the
     * XY plane. At angle 0 the point lies radius away along the first axis of that plane.
     */
    private static Vector3f ringPoint(Vector3f center, float radius, int axis, float angle) {
        float a = (float) Math.cos(angle) * radius;
        float b = (float) Math.sin(angle) * radius;
        if (axis == 0) {
            return new Vector3f(center).add(0.0F, a, b);
        }
        if (axis == 1) {
            return new Vector3f(center).add(a, 0.0F, b);
        }
        return new Vector3f(center).add(a, b, 0.0F);
    }

    private static void line(VertexConsumer consumer, Matrix4f matrix, Vector3f from, Vector3f to,
                             float red, float green, float blue, float alpha) {
        if (!finite(from) || !finite(to)) {
            return;
        }

        Vector3f normal = new Vector3f(to).sub(from);
        // A segment shorter than 1.0e-4 (squared length below 1.0e-8) uses +Y as its direction,
        // because normalizing a near-zero vector would give NaN.
        if (normal.lengthSquared() < 1.0e-8F) {
            normal.set(0.0F, 1.0F, 0.0F);
        } else {
            normal.normalize();
        }

        consumer.m_252986_(matrix, from.x, from.y, from.z).m_85950_(red, green, blue, alpha).m_5601_(normal.x, normal.y, normal.z).m_5752_();
        consumer.m_252986_(matrix, to.x, to.y, to.z).m_85950_(red, green, blue, alpha).m_5601_(normal.x, normal.y, normal.z).m_5752_();
    }

    /**
     * A null vector counts as not finite, so callers can use this single test for both null and
     * NaN/infinity checks.
     */
    private static boolean finite(Vector3f value) {
        return value != null
                && Float.isFinite(value.x)
                && Float.isFinite(value.y)
                && Float.isFinite(value.z);
    }
}
