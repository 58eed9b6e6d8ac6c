/*
 * Tests two vertex-listed convex shapes for overlap by projecting both onto candidate axes and
 * comparing the intervals. candidateAxes gathers normalized, non-parallel axes from provided face
 * normals and from crosses of provided edge axes. Where a shape provides none, it uses axes
 * derived from vertex order instead. intersects stops at the first axis that shows a gap.
 * Otherwise it returns the axis of least overlap as the normal and that overlap as the penetration
 * depth.
 */
package com.NorveLix.taczcharms.client.physics.convex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Separating-Axis-Theorem intersection test for convex polyhedra.
 *
 * <p>Shape implementations can provide axes through {@link AxisProvider} and/or
 * {@link EdgeProvider}. Without provided axes, the test uses normals of consecutive vertex triples
 * together with cross products of consecutive-vertex edges.</p>
 */
public final class SatCollision {
    /**
     * Squared-length floor for dropping degenerate axes and edges.
     */
    private static final float AXIS_EPSILON = 1.0e-7F;

    private SatCollision() {
    }

    public static Result intersects(VertexConvexShape a, VertexConvexShape b) {
        // A missing shape, or one with no vertices, reports no intersection.
        if (a == null || b == null || a.vertexCount() == 0 || b.vertexCount() == 0) {
            return new Result(false, new Vector3f(), 0.0F);
        }

        List<Vector3f> axes = candidateAxes(a, b);
        float minOverlap = Float.POSITIVE_INFINITY;
        Vector3f minAxis = new Vector3f();

        for (Vector3f axis : axes) {
            Projection pa = project(a, axis);
            Projection pb = project(b, axis);
            // The overlap is the length shared by the two intervals; for example, [0,2] and [1,4]
            // give min(2,4) - max(0,1) = 1. A negative value is a gap, so that axis separates the
            // shapes.
            float overlap = Math.min(pa.max(), pb.max()) - Math.max(pa.min(), pb.min());
            if (overlap < 0.0F) {
                return new Result(false, new Vector3f(axis), 0.0F);
            }
            if (overlap < minOverlap) {
                minOverlap = overlap;
                minAxis.set(axis);
            }
        }

        // Projection ignores sign, so minAxis may point either way until this check turns it from
        // A's center toward B's.
        Vector3f centerDelta = b.center(new Vector3f()).sub(a.center(new Vector3f()));
        if (centerDelta.dot(minAxis) < 0.0F) {
            minAxis.negate();
        }
        return new Result(true, minAxis, minOverlap);
    }

    /**
     * Earlier axes win when two are nearly parallel, since addAxis keeps the first one it sees.
     */
    private static List<Vector3f> candidateAxes(VertexConvexShape a, VertexConvexShape b) {
        List<Vector3f> axes = new ArrayList<>();
        addProvidedAxes(axes, a);
        addProvidedAxes(axes, b);
        addProvidedAxisCrosses(axes, a, b);

        // Axes derived from vertex order stand in for those a shape does not provide.
        if (!(a instanceof AxisProvider pa) || pa.axisCount() == 0) {
            addFaceAxes(axes, a);
        }
        if (!(b instanceof AxisProvider pb) || pb.axisCount() == 0) {
            addFaceAxes(axes, b);
        }
        // Vertex-derived edge crosses are added when either shape lacks provided edges. edges()
        // still uses the provided ones for the shape that has them.
        if (providedEdges(a).isEmpty() || providedEdges(b).isEmpty()) {
            addEdgeCrossAxes(axes, a, b);
        }

        // Falls back to the world axes when every source was degenerate, for example two
        // single-point shapes, so the projection loop still runs.
        if (axes.isEmpty()) {
            axes.add(new Vector3f(1.0F, 0.0F, 0.0F));
            axes.add(new Vector3f(0.0F, 1.0F, 0.0F));
            axes.add(new Vector3f(0.0F, 0.0F, 1.0F));
        }
        return axes;
    }

    private static void addProvidedAxes(List<Vector3f> axes, VertexConvexShape shape) {
        if (!(shape instanceof AxisProvider provider)) {
            return;
        }
        // A single scratch vector is reused because addAxis stores a copy rather than the passed
        // vector.
        Vector3f axis = new Vector3f();
        for (int i = 0; i < provider.axisCount(); i++) {
            addAxis(axes, provider.axis(i, axis));
        }
    }

    private static void addProvidedAxisCrosses(List<Vector3f> axes, VertexConvexShape a, VertexConvexShape b) {
        if (!(a instanceof EdgeProvider pa) || !(b instanceof EdgeProvider pb)) {
            return;
        }
        Vector3f axisA = new Vector3f();
        Vector3f axisB = new Vector3f();
        for (int i = 0; i < pa.edgeAxisCount(); i++) {
            pa.edgeAxis(i, axisA);
            for (int j = 0; j < pb.edgeAxisCount(); j++) {
                pb.edgeAxis(j, axisB);
                addAxis(axes, new Vector3f(axisA).cross(axisB));
            }
        }
    }

    /**
     * Each window of three consecutive vertices, wrapping at the end, contributes the normal of
     * the triangle it spans. Collinear or repeated vertices give a near-zero cross product, which
     * addAxis drops.
     */
    private static void addFaceAxes(List<Vector3f> axes, VertexConvexShape shape) {
        int count = shape.vertexCount();
        Vector3f a = new Vector3f();
        Vector3f b = new Vector3f();
        Vector3f c = new Vector3f();
        for (int i = 0; i < count; i++) {
            shape.vertex(i, a);
            shape.vertex((i + 1) % count, b);
            shape.vertex((i + 2) % count, c);
            Vector3f ab = new Vector3f(b).sub(a);
            Vector3f ac = new Vector3f(c).sub(a);
            addAxis(axes, ab.cross(ac));
        }
    }

    private static void addEdgeCrossAxes(List<Vector3f> axes, VertexConvexShape a, VertexConvexShape b) {
        List<Vector3f> edgesA = edges(a);
        List<Vector3f> edgesB = edges(b);
        for (Vector3f edgeA : edgesA) {
            for (Vector3f edgeB : edgesB) {
                addAxis(axes, new Vector3f(edgeA).cross(edgeB));
            }
        }
    }

    /**
     * A shape's provided edge axes, or else its consecutive-vertex edges.
     */
    private static List<Vector3f> edges(VertexConvexShape shape) {
        List<Vector3f> edges = providedEdges(shape);
        if (!edges.isEmpty()) {
            return edges;
        }
        // Falls back to normalized edges between consecutive vertices, including the closing edge
        // from the last vertex back to the first.
        Vector3f a = new Vector3f();
        Vector3f b = new Vector3f();
        int count = shape.vertexCount();
        for (int i = 0; i < count; i++) {
            shape.vertex(i, a);
            shape.vertex((i + 1) % count, b);
            Vector3f edge = new Vector3f(b).sub(a);
            if (edge.lengthSquared() > AXIS_EPSILON) {
                edges.add(edge.normalize());
            }
        }
        return edges;
    }

    private static List<Vector3f> providedEdges(VertexConvexShape shape) {
        List<Vector3f> edges = new ArrayList<>();
        if (shape instanceof EdgeProvider provider) {
            for (int i = 0; i < provider.edgeAxisCount(); i++) {
                edges.add(provider.edgeAxis(i, new Vector3f()));
            }
        }
        return edges;
    }

    /**
     * Normalizes the passed vector in place, and keeps a copy only when no existing axis lies
     * within |dot| 0.995 of it.
     */
    private static void addAxis(List<Vector3f> axes, Vector3f axis) {
        if (axis == null || axis.lengthSquared() <= AXIS_EPSILON) {
            return;
        }
        axis.normalize();
        for (Vector3f existing : axes) {
            if (Math.abs(existing.dot(axis)) > 0.995F) {
                return;
            }
        }
        axes.add(new Vector3f(axis));
    }

    /**
     * Returns the min and max of the vertices' dot products with the axis. intersects has already
     * checked that there is at least one vertex.
     */
    private static Projection project(VertexConvexShape shape, Vector3f axis) {
        Vector3f vertex = new Vector3f();
        shape.vertex(0, vertex);
        float min = vertex.dot(axis);
        float max = min;
        for (int i = 1; i < shape.vertexCount(); i++) {
            shape.vertex(i, vertex);
            float dot = vertex.dot(axis);
            min = Math.min(min, dot);
            max = Math.max(max, dot);
        }
        return new Projection(min, max);
    }

    public record Result(boolean intersects, Vector3f normal, float penetration) {
        public Result {
            normal = normal == null ? new Vector3f() : new Vector3f(normal);
        }
    }

    private record Projection(float min, float max) {
    }
}
