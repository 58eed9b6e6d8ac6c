package com.NorveLix.taczcharms.client.gui;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Builds a ray from an NDC mouse position and an inverse clip matrix.
 * Unprojecting −z and +z and subtracting yields the view direction; the origin
 * is then moved far back along that direction. Returns {@code null} when no
 * finite ray exists.
 */
final class ClipSpaceRay {
    /**
     * Samples just either side of NDC depth 0. Only their difference is used, as the direction.
     */
    private static final float DEPTH_SAMPLE = 0.01F;
    private static final float ORIGIN_BACKTRACK = 1024.0F;

    private ClipSpaceRay() {
    }

    static GunCubePicker.Ray through(float ndcX, float ndcY, Matrix4f inverseMvp) {
        if (inverseMvp == null) {
            return null;
        }
        Vector3f first = unproject(ndcX, ndcY, -DEPTH_SAMPLE, inverseMvp);
        Vector3f second = unproject(ndcX, ndcY, DEPTH_SAMPLE, inverseMvp);
        if (first == null || second == null) {
            return null;
        }
        Vector3f direction = second.sub(first);
        // Rejects a degenerate direction, such as both samples unprojecting to nearly the same
        // point.
        if (!finite(direction) || direction.lengthSquared() < 1.0E-8F) {
            return null;
        }
        direction.normalize();
        // Pulling the origin back 1024 units keeps boxes behind the sampled point in front of the
        // ray. Intersection rejects any box whose far distance is negative.
        Vector3f origin = new Vector3f(first).fma(-ORIGIN_BACKTRACK, direction);
        return finite(origin) ? new GunCubePicker.Ray(origin, direction) : null;
    }

    private static Vector3f unproject(float ndcX, float ndcY, float ndcZ, Matrix4f inverseMvp) {
        Vector4f point = new Vector4f(ndcX, ndcY, ndcZ, 1.0F).mul(inverseMvp);
        // A w near zero marks a point at infinity, which cannot be divided out.
        if (!Float.isFinite(point.w) || Math.abs(point.w) < 1.0E-6F) {
            return null;
        }
        point.div(point.w);
        Vector3f result = new Vector3f(point.x, point.y, point.z);
        return finite(result) ? result : null;
    }

    private static boolean finite(Vector3f value) {
        return Float.isFinite(value.x) && Float.isFinite(value.y) && Float.isFinite(value.z);
    }
}
