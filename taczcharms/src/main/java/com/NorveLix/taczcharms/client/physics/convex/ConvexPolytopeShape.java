/*
 * Holds a convex polytope as copied vertex and axis arrays, and answers the support, vertex,
 * face-axis and edge-axis queries that the GJK and SAT tests read through the shape interfaces.
 * The constructor filters its input once. Non-finite vertices are dropped, but at least one vertex
 * always remains, and axes are normalized with near-parallel duplicates removed, so each later
 * query is a plain array lookup. fromBox orders the corners so that bits 0, 1 and 2 of the index
 * pick lower or upper for x, y and z. It supplies the three world axes as both the face normals
 * and the edge axes. An index outside range yields the zero vector rather than throwing.
 */
package com.NorveLix.taczcharms.client.physics.convex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Convex polytope described by its vertices, face normals and edge axes.
 *
 * <p>{@link #fromBox(Vector3f, Vector3f)} builds an axis-aligned box.</p>
 */
public final class ConvexPolytopeShape implements VertexConvexShape, AxisProvider, EdgeProvider {
    /**
     * Squared-length floor below which an axis counts as degenerate and is dropped. Because it is
     * compared against lengthSquared, the real cutoff is a length of about 3.2e-4.
     */
    private static final float AXIS_EPSILON = 1.0e-7F;

    /**
     * Never empty, because copyVertices always returns at least one entry; support and the index
     * queries rely on vertices[0] existing.
     */
    private final Vector3f[] vertices;
    /**
     * Unit length and pairwise non-parallel after uniqueAxes, and may be empty; edgeAxes below
     * keeps the same rules.
     */
    private final Vector3f[] faceNormals;
    private final Vector3f[] edgeAxes;

    /**
     * Every list element is copied into a fresh vector, so later changes to the caller's vectors
     * do not reach the shape.
     */
    public ConvexPolytopeShape(List<Vector3f> vertices, List<Vector3f> faceNormals, List<Vector3f> edgeAxes) {
        this.vertices = copyVertices(vertices);
        this.faceNormals = uniqueAxes(faceNormals);
        this.edgeAxes = uniqueAxes(edgeAxes);
    }

    public static ConvexPolytopeShape fromBox(Vector3f min, Vector3f max) {
        // A null corner becomes the origin, and copies keep the caller's vectors untouched.
        Vector3f a = min == null ? new Vector3f() : new Vector3f(min);
        Vector3f b = max == null ? new Vector3f() : new Vector3f(max);
        // Component-wise min and max let callers pass the corners in either order. For example,
        // min (2,0,5) and max (1,3,4) give lower (1,0,4) and upper (2,3,5).
        Vector3f lower = new Vector3f(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
        Vector3f upper = new Vector3f(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
        // The corner at index i takes upper for x when bit 0 of i is set, for y on bit 1 and for z
        // on bit 2. For a box the face normals and the edge directions are the same three axes,
        // hence the repeated list.
        return new ConvexPolytopeShape(
                List.of(
                        new Vector3f(lower.x, lower.y, lower.z),
                        new Vector3f(upper.x, lower.y, lower.z),
                        new Vector3f(lower.x, upper.y, lower.z),
                        new Vector3f(upper.x, upper.y, lower.z),
                        new Vector3f(lower.x, lower.y, upper.z),
                        new Vector3f(upper.x, lower.y, upper.z),
                        new Vector3f(lower.x, upper.y, upper.z),
                        new Vector3f(upper.x, upper.y, upper.z)
                ),
                List.of(
                        new Vector3f(1.0F, 0.0F, 0.0F),
                        new Vector3f(0.0F, 1.0F, 0.0F),
                        new Vector3f(0.0F, 0.0F, 1.0F)
                ),
                List.of(
                        new Vector3f(1.0F, 0.0F, 0.0F),
                        new Vector3f(0.0F, 1.0F, 0.0F),
                        new Vector3f(0.0F, 0.0F, 1.0F)
                )
        );
    }

    @Override
    public Vector3f support(Vector3f direction, Vector3f destination) {
        Vector3f out = destination == null ? new Vector3f() : destination;
        // A null, NaN or infinite direction has no meaningful maximum, so the first vertex stands
        // in.
        if (direction == null || !finite(direction)) {
            return out.set(vertices[0]);
        }
        // Linear scan for the vertex with the largest projection. The strict > keeps the earliest
        // vertex on ties, so direction (1,0,0) on a box picks index 1 among the four corners that
        // share the upper x.
        float bestDot = Float.NEGATIVE_INFINITY;
        Vector3f best = vertices[0];
        for (Vector3f vertex : vertices) {
            float dot = vertex.dot(direction);
            if (dot > bestDot) {
                bestDot = dot;
                best = vertex;
            }
        }
        return out.set(best);
    }

    @Override
    public int vertexCount() {
        return vertices.length;
    }

    @Override
    public Vector3f vertex(int index, Vector3f destination) {
        Vector3f out = destination == null ? new Vector3f() : destination;
        if (index < 0 || index >= vertices.length) {
            return out.zero();
        }
        return out.set(vertices[index]);
    }

    @Override
    public int axisCount() {
        return faceNormals.length;
    }

    @Override
    public Vector3f axis(int index, Vector3f destination) {
        Vector3f out = destination == null ? new Vector3f() : destination;
        if (index < 0 || index >= faceNormals.length) {
            return out.zero();
        }
        return out.set(faceNormals[index]);
    }

    @Override
    public int edgeAxisCount() {
        return edgeAxes.length;
    }

    @Override
    public Vector3f edgeAxis(int index, Vector3f destination) {
        Vector3f out = destination == null ? new Vector3f() : destination;
        if (index < 0 || index >= edgeAxes.length) {
            return out.zero();
        }
        return out.set(edgeAxes[index]);
    }

    /**
     * An empty or all-invalid input collapses to a single origin vertex, so the array is never
     * empty.
     */
    private static Vector3f[] copyVertices(List<Vector3f> source) {
        if (source == null || source.isEmpty()) {
            return new Vector3f[]{new Vector3f()};
        }
        List<Vector3f> valid = new ArrayList<>();
        for (Vector3f vertex : source) {
            if (finite(vertex)) {
                valid.add(new Vector3f(vertex));
            }
        }
        return valid.isEmpty() ? new Vector3f[]{new Vector3f()} : valid.toArray(Vector3f[]::new);
    }

    private static Vector3f[] uniqueAxes(List<Vector3f> source) {
        if (source == null || source.isEmpty()) {
            return new Vector3f[0];
        }
        List<Vector3f> axes = new ArrayList<>();
        for (Vector3f axis : source) {
            addAxis(axes, axis);
        }
        return axes.toArray(Vector3f[]::new);
    }

    private static void addAxis(List<Vector3f> axes, Vector3f axis) {
        // Non-finite or near-zero axes carry no usable direction and would normalize to NaN or
        // garbage.
        if (!finite(axis) || axis.lengthSquared() <= AXIS_EPSILON) {
            return;
        }
        Vector3f normalized = new Vector3f(axis).normalize();
        for (Vector3f existing : axes) {
            // A |dot| above 0.995, within about 5.7 degrees, treats parallel and antiparallel axes
            // as the same. Projection onto either gives the same interval, only mirrored.
            if (Math.abs(existing.dot(normalized)) > 0.995F) {
                return;
            }
        }
        axes.add(normalized);
    }

    private static boolean finite(Vector3f value) {
        return value != null
                && Float.isFinite(value.x)
                && Float.isFinite(value.y)
                && Float.isFinite(value.z);
    }
}
