/*
 * Models an oriented box as half extents around its local origin plus a local-to-world matrix, and
 * answers the vertex, support and axis queries of the convex interfaces. Vertices and support
 * points are built in box space and then sent through localToWorld with w = 1. Incoming directions
 * are turned into box space through directionToLocal. fromMinMax turns a min/max corner pair into
 * this center-and-half-extents form.
 */
package com.NorveLix.taczcharms.client.physics.convex;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Oriented box represented by eight implicit vertices and three projection axes. */
public final class BoxConvexShape implements VertexConvexShape, AxisProvider, EdgeProvider {
    private final Vector3f halfExtents;
    private final Matrix4f localToWorld;
    private final Matrix4f directionToLocal;

    public BoxConvexShape(Vector3f halfExtents, Matrix4f localToWorld) {
        Vector3f extents = halfExtents == null ? new Vector3f() : new Vector3f(halfExtents);
        // Stored half extents are never negative, so a box given (-1,2,3) behaves as (1,2,3). A
        // null vector gives a zero-size box.
        this.halfExtents = new Vector3f(Math.abs(extents.x), Math.abs(extents.y), Math.abs(extents.z));
        // The matrix is copied, so later changes to the caller's matrix don't move the box. A null
        // matrix gives the identity.
        this.localToWorld = localToWorld == null ? new Matrix4f() : new Matrix4f(localToWorld);
        this.directionToLocal = new Matrix4f(this.localToWorld);
        // Support directions go to box space by the transpose of the linear part; the inverse
        // only agrees for pure rotations. A non-finite transform falls back to identity, and a
        // singular one needs no fallback.
        if (!finite(directionToLocal)) {
            directionToLocal.identity();
        } else {
            directionToLocal.transpose();
        }
    }

    public static BoxConvexShape fromMinMax(Vector3f min, Vector3f max, Matrix4f localToWorld) {
        Vector3f lower = min == null ? new Vector3f() : new Vector3f(min);
        Vector3f upper = max == null ? new Vector3f() : new Vector3f(max);
        // For example, min (-1,0,0) and max (1,2,0) give center (0,1,0) and half extents (1,1,0);
        // a zero extent gives a flat box. Swapped corners give the same box because of the
        // absolute values.
        Vector3f center = new Vector3f(lower).add(upper).mul(0.5F);
        Vector3f halfExtents = new Vector3f(
                Math.abs(upper.x - lower.x) * 0.5F,
                Math.abs(upper.y - lower.y) * 0.5F,
                Math.abs(upper.z - lower.z) * 0.5F
        );
        Matrix4f transform = localToWorld == null ? new Matrix4f() : new Matrix4f(localToWorld);
        // Translating after the given transform places the center in that transform's local space
        // before it reaches world space.
        transform.translate(center);
        return new BoxConvexShape(halfExtents, transform);
    }

    @Override
    public Vector3f support(Vector3f direction, Vector3f destination) {
        Vector3f out = destination == null ? new Vector3f() : destination;
        Vector3f localDirection = transformDirection(directionToLocal, direction);
        // Each coordinate picks the face the direction leans toward, and a zero component counts
        // as positive. With half extents (1,2,3), local direction (0.5,-1,0) gives (1,-2,3).
        Vector3f localSupport = new Vector3f(
                localDirection.x >= 0.0F ? halfExtents.x : -halfExtents.x,
                localDirection.y >= 0.0F ? halfExtents.y : -halfExtents.y,
                localDirection.z >= 0.0F ? halfExtents.z : -halfExtents.z
        );
        return transformPosition(localToWorld, localSupport, out);
    }

    @Override
    public int vertexCount() {
        return 8;
    }

    @Override
    public Vector3f vertex(int index, Vector3f destination) {
        Vector3f out = destination == null ? new Vector3f() : destination;
        // Bits 0, 1 and 2 of the index choose the sign of x, y and z, so index 5 (binary 101) is
        // (+x,-y,+z). Indices outside 0..7 still map to a corner through their low three bits.
        Vector3f local = new Vector3f(
                (index & 1) == 0 ? -halfExtents.x : halfExtents.x,
                (index & 2) == 0 ? -halfExtents.y : halfExtents.y,
                (index & 4) == 0 ? -halfExtents.z : halfExtents.z
        );
        return transformPosition(localToWorld, local, out);
    }

    @Override
    public int axisCount() {
        return 3;
    }

    @Override
    public Vector3f axis(int index, Vector3f destination) {
        Vector3f out = destination == null ? new Vector3f() : destination;
        // Index 1 is local Y, 2 is local Z, and every other index, out-of-range ones included, is
        // local X.
        Vector3f localAxis = switch (index) {
            case 1 -> new Vector3f(0.0F, 1.0F, 0.0F);
            case 2 -> new Vector3f(0.0F, 0.0F, 1.0F);
            default -> new Vector3f(1.0F, 0.0F, 0.0F);
        };
        Vector3f world = transformDirection(localToWorld, localAxis);
        // An axis collapsed by a degenerate transform is returned unnormalized rather than divided
        // by nearly zero.
        if (world.lengthSquared() > 1.0E-8F) {
            world.normalize();
        }
        return out.set(world);
    }

    @Override
    public int edgeAxisCount() {
        return 3;
    }

    @Override
    public Vector3f edgeAxis(int index, Vector3f destination) {
        // A box's edges run along its three local axes, so the edge axes are the face axes.
        return axis(index, destination);
    }

    private static Vector3f transformPosition(Matrix4f matrix, Vector3f point, Vector3f destination) {
        Vector4f value = new Vector4f(point.x, point.y, point.z, 1.0F);
        matrix.transform(value);
        return destination.set(value.x, value.y, value.z);
    }

    private static Vector3f transformDirection(Matrix4f matrix, Vector3f direction) {
        Vector3f safe = direction == null ? new Vector3f(1.0F, 0.0F, 0.0F) : direction;
        Vector4f value = new Vector4f(safe.x, safe.y, safe.z, 0.0F);
        matrix.transform(value);
        return new Vector3f(value.x, value.y, value.z);
    }

    private static boolean finite(Matrix4f matrix) {
        return matrix != null
                && Float.isFinite(matrix.m00()) && Float.isFinite(matrix.m01())
                && Float.isFinite(matrix.m02()) && Float.isFinite(matrix.m03())
                && Float.isFinite(matrix.m10()) && Float.isFinite(matrix.m11())
                && Float.isFinite(matrix.m12()) && Float.isFinite(matrix.m13())
                && Float.isFinite(matrix.m20()) && Float.isFinite(matrix.m21())
                && Float.isFinite(matrix.m22()) && Float.isFinite(matrix.m23())
                && Float.isFinite(matrix.m30()) && Float.isFinite(matrix.m31())
                && Float.isFinite(matrix.m32()) && Float.isFinite(matrix.m33());
    }
}
