package com.NorveLix.taczcharms.client.physics;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * An oriented gun box: a [min, max] box in a gun part's space (model units) and that part's matrix
 * into anchor space. Immutable; every getter hands out a copy.
 */
public final class CharmCollisionBox {
    private final Vector3f min;
    private final Vector3f max;
    private final Matrix4f localToWorld;
    /** Null when the matrix is not finite or |det| <= 1e-6, as BoxConvexShape decides. */
    private final Matrix4f worldToLocal;
    private final int id;

    private CharmCollisionBox(Vector3f min, Vector3f max, Matrix4f localToWorld, int id) {
        this.min = new Vector3f(min).min(max);
        this.max = new Vector3f(max).max(min);
        this.localToWorld = new Matrix4f(localToWorld);
        this.id = id;
        boolean invertible = this.localToWorld.isFinite() && Math.abs(this.localToWorld.determinant()) > 1.0E-6F;
        this.worldToLocal = invertible ? new Matrix4f(this.localToWorld).invert() : null;
    }

    public static CharmCollisionBox transformed(Vector3f min, Vector3f max, Matrix4f partToAnchor, int id) {
        return new CharmCollisionBox(min, max, partToAnchor, id);
    }

    /** Callers skip a box where this is false. */
    public boolean finite() {
        return worldToLocal != null && worldToLocal.isFinite() && min.isFinite() && max.isFinite();
    }

    public Vector3f min() {
        return new Vector3f(min);
    }

    public Vector3f max() {
        return new Vector3f(max);
    }

    public float minX() {
        return min.x;
    }

    public float minY() {
        return min.y;
    }

    public float minZ() {
        return min.z;
    }

    public float maxX() {
        return max.x;
    }

    public float maxY() {
        return max.y;
    }

    public float maxZ() {
        return max.z;
    }

    /** Keys warm-started contacts; never -1, which convex contacts use. */
    public int contactId() {
        return id;
    }

    /** A new copy each call, since callers change it in place. */
    public Matrix4f localToWorldMatrix() {
        return new Matrix4f(localToWorld);
    }

    public Vector3f localPosition(Vector3f world) {
        return apply(worldToLocal, world, 1.0F);
    }

    public Vector3f worldPosition(Vector3f local) {
        return apply(localToWorld, local, 1.0F);
    }

    public Vector3f localDirection(Vector3f world) {
        return apply(worldToLocal, world, 0.0F);
    }

    public Vector3f worldDirection(Vector3f local) {
        return apply(localToWorld, local, 0.0F);
    }

    /** Inclusive on all three axes. */
    public boolean containsLocal(Vector3f local) {
        return local.x >= min.x && local.x <= max.x
                && local.y >= min.y && local.y <= max.y
                && local.z >= min.z && local.z <= max.z;
    }

    /** Anchor-space corner 0..7: bit 0 picks max x, bit 1 max y, bit 2 max z. */
    public Vector3f corner(int index) {
        return worldPosition(new Vector3f(
                (index & 1) == 0 ? min.x : max.x,
                (index & 2) == 0 ? min.y : max.y,
                (index & 4) == 0 ? min.z : max.z));
    }

    /** Squared anchor-space distance to the solid box; 0 inside. */
    public float distanceSquaredTo(Vector3f world) {
        Vector3f local = localPosition(world);
        if (containsLocal(local)) {
            return 0.0F;
        }
        return worldPosition(local.max(min).min(max)).distanceSquared(world);
    }

    /** A non-invertible box maps every point to NaN. */
    private static Vector3f apply(Matrix4f matrix, Vector3f value, float w) {
        if (matrix == null) {
            return new Vector3f(Float.NaN);
        }
        Vector4f result = matrix.transform(new Vector4f(value, w));
        return new Vector3f(result.x, result.y, result.z);
    }
}
