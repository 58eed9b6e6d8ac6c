/*
 * Holds one damped spring angle per charm that turns the charm about the axis from the pivot to
 * the rest mass position. Each call to rotation() reads a target twist from
 * CharmLayerPlacement.hingeTwistAngle, adds an optional bias, and steps angle and angularVelocity
 * forward by one frame. The state carries over between calls, so each instance should be stepped
 * once per frame with that frame's elapsed seconds. The first call only resets the state and
 * returns a rotation by angle 0.
 */
package com.NorveLix.taczcharms.client.render;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class CharmHingeState {
    private static final float MIN_VECTOR_LENGTH_SQUARED = 1.0e-8F;
    /**
     * Limits the time step, so a long frame pause advances the spring by at most 0.05 seconds.
     */
    private static final float MAX_DELTA_SECONDS = 0.05F;
    private static final float CENTER_STIFFNESS = 1.35F;
    private static final float TARGET_STIFFNESS = 1.65F;
    private static final float ANGULAR_DAMPING = 0.58F;
    private static final float MAX_ANGULAR_SPEED = 13.0F;
    private static final float MAX_HINGE_ANGLE = 2.35F;
    private static final float TARGET_DEADBAND = 0.018F;

    private float angle;
    private float angularVelocity;
    private boolean initialized;

    Quaternionf rotation(Vector3f pivotPosition, Vector3f restMassPosition, Vector3f currentMassPosition,
                         Vector3f surfaceNormal, float deltaSeconds) {
        return rotation(pivotPosition, restMassPosition, currentMassPosition, surfaceNormal, deltaSeconds, 0.0F);
    }

    Quaternionf rotation(Vector3f pivotPosition, Vector3f restMassPosition, Vector3f currentMassPosition,
                         Vector3f surfaceNormal, float deltaSeconds, float contactBias) {
        float target = CharmLayerPlacement.hingeTwistAngle(pivotPosition, restMassPosition, currentMassPosition, surfaceNormal);
        if (!Float.isFinite(target)) {
            return new Quaternionf();
        }
        if (Float.isFinite(contactBias)) {
            target = wrapRadians(target + contactBias);
        }

        // The first call sets the state to rest and returns a zero-angle rotation, and the step
        // size is ignored. Later calls integrate the spring.
        if (!initialized) {
            angle = 0.0F;
            angularVelocity = 0.0F;
            initialized = true;
        } else {
            // dt is clamped to between 0.001 and 0.05. The deadband sets small gaps from the
            // target to zero, so the spring stops nudging around the target.
            float dt = Math.max(0.001F, Math.min(deltaSeconds, MAX_DELTA_SECONDS));
            float targetDelta = wrapRadians(target - angle);
            if (Math.abs(targetDelta) < TARGET_DEADBAND) {
                targetDelta = 0.0F;
            }
            // The spring pulls toward the target and back toward zero at the same time. It settles
            // where (t − a)·1.65 = a·1.35, that is a = 0.55·t. Starting at rest with target 0.5
            // and dt 0.05, the acceleration is 0.825, the velocity becomes 0.04125 and the angle
            // becomes about 0.00206.
            float angularAcceleration = targetDelta * TARGET_STIFFNESS
                    - angle * CENTER_STIFFNESS
                    - angularVelocity * ANGULAR_DAMPING;
            angularVelocity = clamp(angularVelocity + angularAcceleration * dt, -MAX_ANGULAR_SPEED, MAX_ANGULAR_SPEED);
            angle = clamp(wrapRadians(angle + angularVelocity * dt), -MAX_HINGE_ANGLE, MAX_HINGE_ANGLE);
        }

        // The state above has already been advanced even if the axis turns out to be degenerate.
        // In that case the call returns identity but keeps the updated angle.
        Vector3f axis = hingeAxis(pivotPosition, restMassPosition);
        if (axis.lengthSquared() < MIN_VECTOR_LENGTH_SQUARED) {
            return new Quaternionf();
        }
        return new Quaternionf().fromAxisAngleRad(axis, angle);
    }

    private static Vector3f hingeAxis(Vector3f pivotPosition, Vector3f restMassPosition) {
        if (!finite(pivotPosition) || !finite(restMassPosition)) {
            return new Vector3f();
        }
        Vector3f axis = new Vector3f(restMassPosition).sub(pivotPosition);
        if (axis.lengthSquared() < MIN_VECTOR_LENGTH_SQUARED) {
            return new Vector3f();
        }
        return axis.normalize();
    }

    /**
     * Brings a value into [-π, π] by whole turns. Callers here only pass finite values, and the
     * loops depend on that to end.
     */
    private static float wrapRadians(float value) {
        float wrapped = value;
        while (wrapped > Math.PI) {
            wrapped -= (float) (Math.PI * 2.0);
        }
        while (wrapped < -Math.PI) {
            wrapped += (float) (Math.PI * 2.0);
        }
        return wrapped;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static boolean finite(Vector3f value) {
        return value != null
                && Float.isFinite(value.x)
                && Float.isFinite(value.y)
                && Float.isFinite(value.z);
    }
}
