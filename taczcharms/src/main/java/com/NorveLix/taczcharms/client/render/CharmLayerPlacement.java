/*
 * Works out where a charm's parts sit and how its layers turn relative to an anchor point.
 * fromAnchor subtracts the anchor offset to get the model root, then adds the fixed pivot, dynamic
 * pivot and mass offsets to that root. The static helpers turn a pivot, a rest mass position and a
 * current mass position into a swing rotation and a clamped twist angle about the rest direction.
 * dynamicLayerTransform then combines these rotations into one matrix. Instances copy their
 * vectors on construction and on every getter call, so callers never share the stored vectors.
 */
package com.NorveLix.taczcharms.client.render;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class CharmLayerPlacement {
    private static final float MIN_SWING_VECTOR_LENGTH_SQUARED = 1.0e-8F;
    private static final float OPPOSITE_DOT_THRESHOLD = -0.985F;
    private static final float HINGE_TWIST_GAIN = 0.72F;
    private static final float MAX_HINGE_TWIST_RADIANS = 1.35F;

    private final Vector3f modelRootPosition;
    private final Vector3f fixedPivotPosition;
    private final Vector3f dynamicPivotRestPosition;
    private final Vector3f massRestPosition;

    private CharmLayerPlacement(Vector3f modelRootPosition, Vector3f fixedPivotPosition,
                                Vector3f dynamicPivotRestPosition, Vector3f massRestPosition) {
        this.modelRootPosition = new Vector3f(modelRootPosition);
        this.fixedPivotPosition = new Vector3f(fixedPivotPosition);
        this.dynamicPivotRestPosition = new Vector3f(dynamicPivotRestPosition);
        this.massRestPosition = new Vector3f(massRestPosition);
    }

    /**
     * All offsets are relative to the model root. An anchor at (1,0,0) with anchor offset
     * (0.5,0,0) gives a root at (0.5,0,0), and a mass offset of (0,-1,0) then puts the mass at
     * (0.5,-1,0).
     */
    static CharmLayerPlacement fromAnchor(Vector3f anchorPosition, Vector3f anchorOffset,
                                          Vector3f fixedPivotOffset, Vector3f dynamicPivotOffset, Vector3f massOffset) {
        Vector3f root = new Vector3f(anchorPosition).sub(anchorOffset);
        return new CharmLayerPlacement(
                root,
                new Vector3f(root).add(fixedPivotOffset),
                new Vector3f(root).add(dynamicPivotOffset),
                new Vector3f(root).add(massOffset)
        );
    }

    static Quaternionf swingRotation(Vector3f pivotPosition, Vector3f restMassPosition, Vector3f currentMassPosition) {
        Vector3f rest = new Vector3f(restMassPosition).sub(pivotPosition);
        Vector3f current = new Vector3f(currentMassPosition).sub(pivotPosition);
        if (!finite(rest) || !finite(current)
                || rest.lengthSquared() < MIN_SWING_VECTOR_LENGTH_SQUARED
                || current.lengthSquared() < MIN_SWING_VECTOR_LENGTH_SQUARED) {
            return new Quaternionf();
        }

        Vector3f restDirection = rest.normalize();
        Vector3f currentDirection = current.normalize();
        float dot = restDirection.dot(currentDirection);
        // Below a dot of −0.985 (about 170 degrees) the two directions are nearly opposite. Their
        // cross product is then too short to give a reliable axis, so the rotation uses a fixed
        // perpendicular axis with the acos angle instead.
        if (dot < OPPOSITE_DOT_THRESHOLD) {
            float angle = (float) Math.acos(clamp(dot, -1.0F, 1.0F));
            return new Quaternionf().fromAxisAngleRad(stablePerpendicularAxis(restDirection), angle);
        }
        return new Quaternionf().rotationTo(restDirection, currentDirection);
    }

    static Quaternionf hingeTwistRotation(Vector3f pivotPosition, Vector3f restMassPosition,
                                          Vector3f currentMassPosition, Vector3f surfaceNormal) {
        float angle = hingeTwistAngle(pivotPosition, restMassPosition, currentMassPosition, surfaceNormal);
        if (!Float.isFinite(angle)) {
            return new Quaternionf();
        }
        Vector3f rest = new Vector3f(restMassPosition).sub(pivotPosition);
        if (!finite(rest) || rest.lengthSquared() < MIN_SWING_VECTOR_LENGTH_SQUARED) {
            return new Quaternionf();
        }
        return new Quaternionf().fromAxisAngleRad(rest.normalize(), angle);
    }

    static float hingeTwistAngle(Vector3f pivotPosition, Vector3f restMassPosition,
                                 Vector3f currentMassPosition, Vector3f surfaceNormal) {
        Vector3f rest = new Vector3f(restMassPosition).sub(pivotPosition);
        Vector3f current = new Vector3f(currentMassPosition).sub(pivotPosition);
        if (!finite(rest) || !finite(current)
                || rest.lengthSquared() < MIN_SWING_VECTOR_LENGTH_SQUARED
                || current.lengthSquared() < MIN_SWING_VECTOR_LENGTH_SQUARED) {
            return 0.0F;
        }

        Vector3f restDirection = rest.normalize();
        Vector3f currentDirection = current.normalize();
        // The swing plane normal is perpendicular to the rest direction. It is zero when there is
        // no swing or the swing is exactly opposite, and in that case the twist is 0.
        Vector3f swingPlaneNormal = restDirection.cross(currentDirection, new Vector3f());
        if (swingPlaneNormal.lengthSquared() < MIN_SWING_VECTOR_LENGTH_SQUARED) {
            return 0.0F;
        }
        swingPlaneNormal.normalize();

        Vector3f reference = twistReference(restDirection, surfaceNormal);
        Vector3f perpendicular = restDirection.cross(reference, new Vector3f()).normalize();
        // reference and perpendicular form a unit basis at right angles to the rest direction.
        // atan2 gives the heading of the swing plane normal in that basis. For example, a normal
        // equal to perpendicular gives π/2.
        float angle = (float) Math.atan2(swingPlaneNormal.dot(perpendicular), swingPlaneNormal.dot(reference));
        // Example: π/2 × 0.72 ≈ 1.131, which is inside the limit. A normal pointing opposite to
        // reference gives π × 0.72 ≈ 2.26, which is clamped to 1.35.
        return clamp(angle * HINGE_TWIST_GAIN, -MAX_HINGE_TWIST_RADIANS, MAX_HINGE_TWIST_RADIANS);
    }

    static Matrix4f dynamicLayerTransform(Vector3f fixedPivotPosition, Vector3f rawFixedPivotOffset,
                                          Vector3f rawDynamicPivotOffset, Quaternionf swingRotation,
                                          Quaternionf surfaceOrientation, Quaternionf renderRotation,
                                          Quaternionf dynamicRotation) {
        Vector3f dynamicDelta = new Vector3f(rawDynamicPivotOffset).sub(rawFixedPivotOffset);
        // JOML post-multiplies, so a vertex goes through these steps from last to first. It is
        // moved so the dynamic pivot sits at the origin, turned by dynamicRotation, and shifted by
        // the offset from the fixed pivot to the dynamic pivot. It is then turned by the render,
        // surface and swing rotations about the fixed pivot, and finally moved to
        // fixedPivotPosition.
        return new Matrix4f()
                .translate(fixedPivotPosition)
                .rotate(safe(swingRotation))
                .rotate(safe(surfaceOrientation))
                .rotate(safe(renderRotation))
                .translate(dynamicDelta)
                .rotate(safe(dynamicRotation))
                .translate(new Vector3f(rawDynamicPivotOffset).negate());
    }

    /**
     * Each getter returns a fresh copy, so changes made by a caller never reach the stored
     * placement.
     */
    Vector3f modelRootPosition() {
        return new Vector3f(modelRootPosition);
    }

    Vector3f fixedPivotPosition() {
        return new Vector3f(fixedPivotPosition);
    }

    Vector3f dynamicPivotRestPosition() {
        return new Vector3f(dynamicPivotRestPosition);
    }

    Vector3f massRestPosition() {
        return new Vector3f(massRestPosition);
    }

    private static boolean finite(Vector3f value) {
        return value != null
                && Float.isFinite(value.x)
                && Float.isFinite(value.y)
                && Float.isFinite(value.z);
    }

    /**
     * Crosses the direction with +Y unless the direction is within about 26 degrees of the Y axis,
     * in which case it crosses with +X. For example, (0,1,0) crossed with +X gives (0,0,-1). If
     * the cross product is degenerate, the result falls back to +X.
     */
    private static Vector3f stablePerpendicularAxis(Vector3f direction) {
        Vector3f basis = Math.abs(direction.y) < 0.9F ? new Vector3f(0.0F, 1.0F, 0.0F) : new Vector3f(1.0F, 0.0F, 0.0F);
        Vector3f axis = direction.cross(basis, new Vector3f());
        if (axis.lengthSquared() < MIN_SWING_VECTOR_LENGTH_SQUARED) {
            return new Vector3f(1.0F, 0.0F, 0.0F);
        }
        return axis.normalize();
    }

    private static Vector3f twistReference(Vector3f restDirection, Vector3f surfaceNormal) {
        Vector3f reference = finite(surfaceNormal) && surfaceNormal.lengthSquared() > MIN_SWING_VECTOR_LENGTH_SQUARED
                ? new Vector3f(surfaceNormal).normalize()
                : stablePerpendicularAxis(restDirection);

        // Removes the part of the reference that lies along the rest direction; this needs
        // restDirection to be unit length. If the surface normal is parallel to the rest
        // direction, nothing is left and the fallback axis is used.
        reference.fma(-reference.dot(restDirection), restDirection);
        if (reference.lengthSquared() < MIN_SWING_VECTOR_LENGTH_SQUARED) {
            return stablePerpendicularAxis(restDirection);
        }
        return reference.normalize();
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns a copy, or identity when the value is null or non-finite, so one bad rotation cannot
     * turn the whole matrix into NaN.
     */
    private static Quaternionf safe(Quaternionf rotation) {
        if (rotation == null
                || !Float.isFinite(rotation.x)
                || !Float.isFinite(rotation.y)
                || !Float.isFinite(rotation.z)
                || !Float.isFinite(rotation.w)) {
            return new Quaternionf();
        }
        return new Quaternionf(rotation);
    }
}
