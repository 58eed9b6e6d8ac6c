/*
 * Holds a list of points and answers support and vertex queries by scanning it, using the points
 * exactly as given. The constructors copy every point and replace null or non-finite ones with the
 * origin. An empty or null input becomes the single origin point, so points[0] always exists.
 */
package com.NorveLix.taczcharms.client.physics.convex;

import java.util.List;

import org.joml.Vector3f;

/**
 * Small convex hull represented as a vertex list. Support mapping linearly scans all vertices.
 */
public final class ConvexHullShape implements VertexConvexShape {
    private final Vector3f[] points;

    public ConvexHullShape(List<Vector3f> points) {
        this(points == null ? new Vector3f[0] : points.toArray(Vector3f[]::new));
    }

    public ConvexHullShape(Vector3f... points) {
        if (points == null || points.length == 0) {
            this.points = new Vector3f[]{new Vector3f()};
            return;
        }
        this.points = new Vector3f[points.length];
        for (int i = 0; i < points.length; i++) {
            Vector3f point = points[i];
            this.points[i] = point == null || !finite(point) ? new Vector3f() : new Vector3f(point);
        }
    }

    @Override
    public Vector3f support(Vector3f direction, Vector3f destination) {
        Vector3f out = destination == null ? new Vector3f() : destination;
        // A null or non-finite direction returns the first point instead of scanning.
        if (direction == null || !finite(direction)) {
            return out.set(points[0]);
        }

        float bestDot = Float.NEGATIVE_INFINITY;
        Vector3f best = points[0];
        for (Vector3f point : points) {
            float dot = point.dot(direction);
            // The strict comparison keeps the earliest point on ties, so (1,0,0) and (1,5,0) along
            // +X give (1,0,0).
            if (dot > bestDot) {
                bestDot = dot;
                best = point;
            }
        }
        return out.set(best);
    }

    public int pointCount() {
        return points.length;
    }

    @Override
    public int vertexCount() {
        return points.length;
    }

    @Override
    public Vector3f vertex(int index, Vector3f destination) {
        Vector3f out = destination == null ? new Vector3f() : destination;
        // Out-of-range indices give the origin rather than throwing.
        if (index < 0 || index >= points.length) {
            return out.zero();
        }
        return out.set(points[index]);
    }

    private static boolean finite(Vector3f value) {
        return Float.isFinite(value.x) && Float.isFinite(value.y) && Float.isFinite(value.z);
    }
}
