/*
 * Moves vectors between render space and the local frame given by a pose matrix, and builds a
 * pitch-dependent gravity vector. Gravity and camera acceleration are converted by direction only:
 * they are projected onto the pose's normalized axes, so the pose's scale does not change their
 * size. Anchor inertia goes through the full inverse and so is rescaled. capturedTotalAcceleration
 * sums the two results into one local-frame acceleration.
 */
package com.NorveLix.taczcharms.client.physics;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Converts view-render forces into the captured weapon-local coordinate frame.
 */
public final class CharmFrameForces {
    /**
     * Scales real-world gravity so the visual effect is three times stronger: 9.81 becomes 29.43
     * at gravityScale 1.
     */
    private static final float VISUAL_GRAVITY_SCALE = 3.0F;

    private CharmFrameForces() {
    }

    public static Vector3f localPositionToRender(Matrix4f pose, Vector3f localPosition) {
        // w = 1 makes the pose's translation apply, unlike the direction helpers, which use w = 0.
        Vector4f value = new Vector4f(localPosition.x, localPosition.y, localPosition.z, 1.0F);
        pose.transform(value);
        return new Vector3f(value.x, value.y, value.z);
    }

    public static Vector3f renderDirectionToLocal(Matrix4f pose, Vector3f renderDirection) {
        Vector3f local = renderDirectionToLocalWithoutScale(pose, renderDirection);
        if (finite(local)) {
            return local;
        }
        // Reached when a transformed axis is non-finite or shorter than 1e-4, or when the input
        // itself is not finite, since the projection then gives NaN.
        return renderVectorToLocalWithScale(pose, renderDirection);
    }

    private static Vector3f renderVectorToLocalWithScale(Matrix4f pose, Vector3f renderDirection) {
        Matrix4f inverse = new Matrix4f(pose);
        float determinant = inverse.determinant();
        // A singular or non-finite pose can't be inverted, so the render vector comes back
        // unchanged.
        if (!Float.isFinite(determinant) || Math.abs(determinant) < 1.0E-6F) {
            return new Vector3f(renderDirection);
        }
        inverse.invert();
        Vector4f value = new Vector4f(renderDirection.x, renderDirection.y, renderDirection.z, 0.0F);
        inverse.transform(value);
        return new Vector3f(value.x, value.y, value.z);
    }

    public static Vector3f capturedTotalAcceleration(
            Matrix4f pose,
            Vector3f renderGravity,
            Vector3f renderCameraAcceleration,
            Vector3f renderAnchorInertia
    ) {
        Vector3f authoredForces = new Vector3f(renderGravity).add(renderCameraAcceleration);
        // For a pose that only scales by 0.5, gravity (0,-1,0) stays (0,-1,0), while inertia
        // (1,0,0) becomes (2,0,0).
        return renderDirectionToLocal(pose, authoredForces).add(renderVectorToLocalWithScale(pose, renderAnchorInertia));
    }

    public static Vector3f viewPitchGravity(float pitchDegrees, float gravityScale) {
        float gravity = 9.81F * VISUAL_GRAVITY_SCALE * Math.max(0.0F, gravityScale);
        float radians = (float) Math.toRadians(pitchDegrees);
        // Pitch 0 gives (0, -g, 0) and pitch 90 gives about (0, 0, -g). A negative gravityScale
        // yields the zero vector.
        return new Vector3f(0.0F, -gravity * (float) Math.cos(radians), -gravity * (float) Math.sin(radians));
    }

    private static Vector3f renderDirectionToLocalWithoutScale(Matrix4f pose, Vector3f renderDirection) {
        Vector3f localX = transformedDirection(pose, new Vector3f(1.0F, 0.0F, 0.0F));
        Vector3f localY = transformedDirection(pose, new Vector3f(0.0F, 1.0F, 0.0F));
        Vector3f localZ = transformedDirection(pose, new Vector3f(0.0F, 0.0F, 1.0F));
        if (!normalizeBasis(localX) || !normalizeBasis(localY) || !normalizeBasis(localZ)) {
            return new Vector3f(Float.NaN);
        }
        return new Vector3f(
                renderDirection.dot(localX),
                renderDirection.dot(localY),
                renderDirection.dot(localZ)
        );
    }

    private static Vector3f transformedDirection(Matrix4f pose, Vector3f direction) {
        Vector4f value = new Vector4f(direction.x, direction.y, direction.z, 0.0F);
        pose.transform(value);
        return new Vector3f(value.x, value.y, value.z);
    }

    private static boolean normalizeBasis(Vector3f basis) {
        if (!finite(basis) || basis.lengthSquared() < 1.0E-8F) {
            return false;
        }
        basis.normalize();
        return true;
    }

    private static boolean finite(Vector3f value) {
        return value != null && Float.isFinite(value.x) && Float.isFinite(value.y) && Float.isFinite(value.z);
    }
}
