/*
 * Value record whose compact constructor cleans and copies its inputs. centered makes a probe at
 * zero offset, and rotated returns a new probe whose offset is turned by a rotation while keeping
 * the radius.
 */
package com.NorveLix.taczcharms.client.physics;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Spherical collision probe described by an offset and a radius. Non-finite inputs fall back to zero.
 */
public record CharmCollisionProbe(Vector3f offset, float radius) {
    public CharmCollisionProbe {
        offset = safeOffset(offset);
        // Infinite radii collapse to zero rather than being kept, and negative ones clamp to zero,
        // so -0.5 and +Infinity both give 0.
        radius = Math.max(0.0F, Float.isFinite(radius) ? radius : 0.0F);
    }

    public static CharmCollisionProbe centered(float radius) {
        return new CharmCollisionProbe(new Vector3f(), radius);
    }

    public CharmCollisionProbe rotated(Quaternionf rotation) {
        Vector3f rotatedOffset = new Vector3f(offset);
        // A null or non-finite rotation leaves the offset unchanged.
        if (rotation != null && Float.isFinite(rotation.x) && Float.isFinite(rotation.y)
                && Float.isFinite(rotation.z) && Float.isFinite(rotation.w)) {
            rotatedOffset.rotate(rotation);
        }
        return new CharmCollisionProbe(rotatedOffset, radius);
    }

    private static Vector3f safeOffset(Vector3f offset) {
        if (offset == null || !Float.isFinite(offset.x) || !Float.isFinite(offset.y) || !Float.isFinite(offset.z)) {
            return new Vector3f();
        }
        return new Vector3f(offset);
    }
}
