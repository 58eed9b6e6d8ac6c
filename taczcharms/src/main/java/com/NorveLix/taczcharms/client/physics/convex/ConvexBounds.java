/*
 * Builds an axis-aligned box around a convex shape's vertices by folding each vertex into per-axis
 * minima and maxima, then supports margin growth and overlap tests between boxes.
 */
package com.NorveLix.taczcharms.client.physics.convex;

import org.joml.Vector3f;

public record ConvexBounds(Vector3f min, Vector3f max) {
    public ConvexBounds {
        // The corners are copied so that later changes to the caller's vectors cannot alter the
        // box, and a null corner becomes the origin.
        min = min == null ? new Vector3f() : new Vector3f(min);
        max = max == null ? new Vector3f() : new Vector3f(max);
    }

    public static ConvexBounds of(VertexConvexShape shape) {
        if (shape == null || shape.vertexCount() == 0) {
            return new ConvexBounds(new Vector3f(), new Vector3f());
        }

        // The infinite seeds let the first vertex replace both corners on every axis.
        Vector3f lo = new Vector3f(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        Vector3f hi = new Vector3f(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        Vector3f point = new Vector3f();
        for (int i = 0; i < shape.vertexCount(); i++) {
            shape.vertex(i, point);
            lo.min(point);
            hi.max(point);
        }
        return new ConvexBounds(lo, hi);
    }

    public ConvexBounds expanded(float margin) {
        // Negative or non-finite margins become zero, so expansion never shrinks the box; for
        // example, margin 0.5 moves a min of 1 to 0.5.
        float clamped = Float.isFinite(margin) ? Math.max(0.0F, margin) : 0.0F;
        return new ConvexBounds(new Vector3f(min).sub(clamped, clamped, clamped), new Vector3f(max).add(clamped, clamped, clamped));
    }

    public boolean intersects(ConvexBounds other) {
        // The comparisons are inclusive, so boxes whose faces only touch still count as
        // overlapping.
        return other != null
                && min.x <= other.max.x && max.x >= other.min.x
                && min.y <= other.max.y && max.y >= other.min.y
                && min.z <= other.max.z && max.z >= other.min.z;
    }

    public Vector3f center() {
        return new Vector3f(min).add(max).mul(0.5F);
    }

    public Vector3f size() {
        return new Vector3f(max).sub(min);
    }
}
