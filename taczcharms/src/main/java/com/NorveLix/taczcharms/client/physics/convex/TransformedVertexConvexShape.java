/*
 * Presents a local-space vertex shape in world space by transforming on every query rather than
 * storing transformed vertices. A support query carries the direction into local space, asks the
 * source, and carries the chosen point back out. Vertex, face-axis and edge-axis queries map the
 * source's answers forward, with axes treated as directions (w = 0) and renormalized. The axis and
 * edge counts mirror the source, and are zero when it provides none.
 */
package com.NorveLix.taczcharms.client.physics.convex;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Wraps a local-space vertex shape with a local-to-world transform for world-space GJK/SAT.
 */
public final class TransformedVertexConvexShape implements VertexConvexShape, AxisProvider, EdgeProvider {
    private final VertexConvexShape source;
    private final Matrix4f localToWorld;
    private final Matrix4f directionToLocal;

    /**
     * The matrix is copied, so later changes to the caller's matrix do not move the shape. A null
     * source is replaced by a ConvexHullShape built from the origin vector.
     */
    public TransformedVertexConvexShape(VertexConvexShape source, Matrix4f localToWorld) {
        this.source = source == null ? new ConvexHullShape(new Vector3f()) : source;
        this.localToWorld = localToWorld == null ? new Matrix4f() : new Matrix4f(localToWorld);
        this.directionToLocal = new Matrix4f(this.localToWorld);
        // Support directions go to local space by the transpose of the linear part; the inverse
        // only agrees for pure rotations. Non-finite transforms get identity, and singular ones
        // need no fallback.
        if (!finite(directionToLocal)) {
            directionToLocal.identity();
        } else {
            // Translation moves into the fourth row, which w = 0 directions ignore in x, y and z.
            // Any positive scale of the direction leaves the chosen support vertex unchanged.
            directionToLocal.transpose();
        }
    }

    @Override
    public Vector3f support(Vector3f direction, Vector3f destination) {
        Vector3f localDirection = transformDirection(directionToLocal, direction, new Vector3f());
        Vector3f localSupport = source.support(localDirection, new Vector3f());
        // The local arg-max is the world arg-max because d·(M p) = (Mᵀ d)·p for the linear part,
        // and translation adds the same amount to every vertex.
        return transformPosition(localToWorld, localSupport, destination == null ? new Vector3f() : destination);
    }

    @Override
    public int vertexCount() {
        return source.vertexCount();
    }

    @Override
    public Vector3f vertex(int index, Vector3f destination) {
        Vector3f local = source.vertex(index, new Vector3f());
        return transformPosition(localToWorld, local, destination == null ? new Vector3f() : destination);
    }

    @Override
    public int axisCount() {
        return source instanceof AxisProvider provider ? provider.axisCount() : 0;
    }

    @Override
    public Vector3f axis(int index, Vector3f destination) {
        Vector3f out = destination == null ? new Vector3f() : destination;
        if (!(source instanceof AxisProvider provider)) {
            return out.zero();
        }
        Vector3f axis = transformDirection(localToWorld, provider.axis(index, new Vector3f()), out);
        // Leaves a zero result unnormalized, for example from an index out of range or a zero
        // scale along that axis; SAT's addAxis then drops it.
        if (axis.lengthSquared() > 1.0e-8F) {
            axis.normalize();
        }
        return axis;
    }

    @Override
    public int edgeAxisCount() {
        return source instanceof EdgeProvider provider ? provider.edgeAxisCount() : 0;
    }

    @Override
    public Vector3f edgeAxis(int index, Vector3f destination) {
        Vector3f out = destination == null ? new Vector3f() : destination;
        if (!(source instanceof EdgeProvider provider)) {
            return out.zero();
        }
        Vector3f axis = transformDirection(localToWorld, provider.edgeAxis(index, new Vector3f()), out);
        if (axis.lengthSquared() > 1.0e-8F) {
            axis.normalize();
        }
        return axis;
    }

    /**
     * w = 1 so that the matrix's translation applies to points.
     */
    private static Vector3f transformPosition(Matrix4f matrix, Vector3f point, Vector3f destination) {
        Vector4f value = new Vector4f(point.x, point.y, point.z, 1.0F);
        matrix.transform(value);
        return destination.set(value.x, value.y, value.z);
    }

    /**
     * w = 0 so translation is ignored, and a null direction is taken as +x.
     */
    private static Vector3f transformDirection(Matrix4f matrix, Vector3f direction, Vector3f destination) {
        Vector3f safe = direction == null ? new Vector3f(1.0F, 0.0F, 0.0F) : direction;
        Vector4f value = new Vector4f(safe.x, safe.y, safe.z, 0.0F);
        matrix.transform(value);
        return destination.set(value.x, value.y, value.z);
    }

    /**
     * Checks all sixteen entries; any NaN or infinity makes the constructor use identity for
     * directions.
     */
    private static boolean finite(Matrix4f matrix) {
        return matrix != null
                && Float.isFinite(matrix.m00()) && Float.isFinite(matrix.m01()) && Float.isFinite(matrix.m02())
                && Float.isFinite(matrix.m03()) && Float.isFinite(matrix.m10()) && Float.isFinite(matrix.m11())
                && Float.isFinite(matrix.m12()) && Float.isFinite(matrix.m13()) && Float.isFinite(matrix.m20())
                && Float.isFinite(matrix.m21()) && Float.isFinite(matrix.m22()) && Float.isFinite(matrix.m23())
                && Float.isFinite(matrix.m30()) && Float.isFinite(matrix.m31()) && Float.isFinite(matrix.m32())
                && Float.isFinite(matrix.m33());
    }
}
