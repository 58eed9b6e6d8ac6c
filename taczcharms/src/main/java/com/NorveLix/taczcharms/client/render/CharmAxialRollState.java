/*
 * Keeps one roll angle per charm from frame to frame and turns it into a quaternion about the
 * hinge axis, which runs from the pivot to the rest mass position. Each call builds a target from
 * CharmLayerPlacement.hingeTwistAngle scaled by TARGET_GAIN, plus the contact bias. It then steps
 * a damped spring toward that target, with an optional torque from acceleration acting on an
 * off-axis mass. The first usable call snaps to the target and later calls integrate, so one
 * instance belongs to one charm and is called once per frame.
 */
package com.NorveLix.taczcharms.client.render;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Inertia state for a hooked charm's roll about its hinge axis.
 *
 * <p>A rest-relative twist target, a contact bias and a torque from the charm's off-axis center
 * of mass under the local acceleration drive a damped spring; the resulting angle is applied
 * about the hinge axis.</p>
 */
final class CharmAxialRollState {
    private static final float MIN_VECTOR_LENGTH_SQUARED = 1.0E-8f;
    private static final float MAX_DELTA_SECONDS = 0.05f;

    private static final float TARGET_STIFFNESS = 5.8f;
    private static final float CENTER_STIFFNESS = 0.04f;
    private static final float ANGULAR_DAMPING = 0.13f;
    private static final float MAX_ANGULAR_SPEED = 24.0f;
    private static final float CONTACT_BIAS_GAIN = 3.4f;

    private static final float TARGET_GAIN = 0.34f;
    private static final float FORCE_TORQUE_GAIN = 0.58f;
    private static final float AXIS_RESTORING_GAIN = 1.6f;
    private static final float MAX_FORCE_TORQUE = 18.0f;

    private static final float TARGET_DEADBAND = 0.003f;

    /**
     * Radians; each integration step wraps it into [-pi, pi], but the first call copies the target
     * as it is.
     */
    private float angle;
    private float angularVelocity;
    private boolean initialized;

    /**
     * Without an eccentric offset and acceleration, forceTorque sees null inputs and adds nothing.
     */
    Quaternionf rotation(Vector3f pivotPosition, Vector3f restMassPosition, Vector3f currentMassPosition,
                         Vector3f surfaceNormal, float deltaSeconds, float contactBias) {
        return rotation(pivotPosition, restMassPosition, currentMassPosition, surfaceNormal, deltaSeconds,
                contactBias, null, null);
    }

    Quaternionf rotation(Vector3f pivotPosition, Vector3f restMassPosition, Vector3f currentMassPosition,
                         Vector3f surfaceNormal, float deltaSeconds, float contactBias,
                         Vector3f eccentricOffset, Vector3f localAcceleration) {
        float target = CharmLayerPlacement.hingeTwistAngle(pivotPosition, restMassPosition,
                currentMassPosition, surfaceNormal) * TARGET_GAIN;
        // Example: a twist target of 0.1 with a contact bias of 0.05 gives 0.1 + 0.05 * 3.4 =
        // 0.27.
        if (Float.isFinite(contactBias)) target = wrapRadians(target + contactBias * CONTACT_BIAS_GAIN);
        // A non-finite target returns identity and leaves angle, velocity and the initialized flag
        // unchanged.
        if (!Float.isFinite(target)) return new Quaternionf();
        if (!initialized) {
            angle = target;
            angularVelocity = 0.0f;
            initialized = true;
        } else {
            // Keeps dt within [0.001, 0.05], so a 0.2 s frame hitch is integrated as 0.05 s and
            // cannot fling the spring.
            float dt = Math.max(0.001f, Math.min(deltaSeconds, MAX_DELTA_SECONDS));
            // Wrapping makes the spring take the short way round: target 3.0 with angle -3.0 gives
            // 6.0, which wraps to about -0.28.
            float targetDelta = wrapRadians(target - angle);
            if (Math.abs(targetDelta) < TARGET_DEADBAND) targetDelta = 0.0f;
            Vector3f axis = hingeAxis(pivotPosition, restMassPosition);
            float forceTorque = forceTorque(axis, eccentricOffset, localAcceleration);
            // The target spring pulls toward the target, the weak center term pulls toward zero,
            // and the damping term resists velocity. Velocity is updated before angle, so the
            // angle step uses the new velocity.
            float angularAcceleration = targetDelta * TARGET_STIFFNESS
                    - angle * CENTER_STIFFNESS
                    - angularVelocity * ANGULAR_DAMPING
                    + forceTorque;
            angularVelocity = clamp(angularVelocity + angularAcceleration * dt,
                    -MAX_ANGULAR_SPEED, MAX_ANGULAR_SPEED);
            angle = wrapRadians(angle + angularVelocity * dt);
        }
        // If pivot and rest mass coincide, identity is returned, but the spring state has still
        // advanced this frame.
        Vector3f axis = hingeAxis(pivotPosition, restMassPosition);
        if (axis.lengthSquared() < MIN_VECTOR_LENGTH_SQUARED) return new Quaternionf();
        return new Quaternionf().fromAxisAngleRad(axis, angle);
    }

    /**
     * Projects the mass offset and the inertial force (negated acceleration) onto the plane normal
     * to the axis. Torque is (r x F) along the axis times 0.58, and a restoring term -(r . F unit)
     * * 1.6 is added; the sum is clamped to ±18. Example: axis (0,1,0), offset (1,0,0),
     * acceleration (0,0,-1) gives F = (0,0,1), r x F = (0,-1,0), torque -0.58, restoring 0.
     */
    private static float forceTorque(Vector3f axis, Vector3f eccentricOffset, Vector3f localAcceleration) {
        if (!finite(axis) || !finite(eccentricOffset) || !finite(localAcceleration)
                || axis.lengthSquared() < MIN_VECTOR_LENGTH_SQUARED
                || eccentricOffset.lengthSquared() < MIN_VECTOR_LENGTH_SQUARED
                || localAcceleration.lengthSquared() < MIN_VECTOR_LENGTH_SQUARED) {
            return 0.0f;
        }
        Vector3f normalizedAxis = new Vector3f(axis).normalize();
        Vector3f radialMass = new Vector3f(eccentricOffset)
                .fma(-eccentricOffset.dot(normalizedAxis), normalizedAxis);
        if (radialMass.lengthSquared() < MIN_VECTOR_LENGTH_SQUARED) return 0.0f;

        Vector3f effectiveForce = new Vector3f(localAcceleration).negate();
        Vector3f radialForce = new Vector3f(effectiveForce)
                .fma(-effectiveForce.dot(normalizedAxis), normalizedAxis);
        if (radialForce.lengthSquared() < MIN_VECTOR_LENGTH_SQUARED) return 0.0f;
        float torque = radialMass.cross(radialForce, new Vector3f()).dot(normalizedAxis) * FORCE_TORQUE_GAIN;
        float restoring = -radialMass.dot(radialForce.normalize()) * AXIS_RESTORING_GAIN;
        return clamp(torque + restoring, -MAX_FORCE_TORQUE, MAX_FORCE_TORQUE);
    }

    private static Vector3f hingeAxis(Vector3f pivotPosition, Vector3f restMassPosition) {
        if (!finite(pivotPosition) || !finite(restMassPosition)) return new Vector3f();
        Vector3f axis = new Vector3f(restMassPosition).sub(pivotPosition);
        if (axis.lengthSquared() < MIN_VECTOR_LENGTH_SQUARED) return new Vector3f();
        return axis.normalize();
    }

    /**
     * Adds or subtracts whole turns until the value lies in [-pi, pi]; larger inputs take more
     * loop passes.
     */
    private static float wrapRadians(float value) {
        float wrapped = value;
        while (wrapped > Math.PI) wrapped -= (float) (Math.PI * 2.0);
        while (wrapped < -Math.PI) wrapped += (float) (Math.PI * 2.0);
        return wrapped;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static boolean finite(Vector3f value) {
        return value != null && Float.isFinite(value.x) && Float.isFinite(value.y) && Float.isFinite(value.z);
    }
}
