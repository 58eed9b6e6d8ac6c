/*
 * Immutable physics tuning values, each forced into a usable range during construction, so DEFAULT
 * and caller-built instances obey the same limits.
 */
package com.NorveLix.taczcharms.client.physics;

public record CharmPhysicsSettings(
        float mass,
        float ropeLength,
        float damping,
        float stiffness,
        int solverIterations,
        float gravityScale
) {
    public static final CharmPhysicsSettings DEFAULT = new CharmPhysicsSettings(
            0.08f,
            0.18f,
            0.16f,
            0.92f,
            6,
            1.0f
    );

    /**
     * Out-of-range input is clamped rather than rejected: damping 1.5 becomes 0.98, stiffness -0.2
     * becomes 0, and solverIterations 0 becomes 1.
     */
    public CharmPhysicsSettings {
        mass = Math.max(0.001f, mass);
        ropeLength = Math.max(0.001f, ropeLength);
        damping = clamp(damping, 0.0f, 0.98f);
        stiffness = clamp(stiffness, 0.0f, 1.0f);
        solverIterations = Math.max(1, solverIterations);
        gravityScale = Math.max(0.0f, gravityScale);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
