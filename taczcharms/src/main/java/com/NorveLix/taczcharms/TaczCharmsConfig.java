/*
 * Declares four client options on one Forge config builder and serves them through static getters
 * that all go through one helper, which returns the stored value once SPEC is loaded and the
 * declared default before that.
 */
package com.NorveLix.taczcharms;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Client config, config/tacz_charms-client.toml. Until the file is loaded every read gives the
 * default, so none of them throws.
 */
public final class TaczCharmsConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    private static final ForgeConfigSpec.BooleanValue ENABLE_PHYSICS = BUILDER
            .comment("Charms swing and collide with the gun")
            .define("enablePhysics", true);
    private static final ForgeConfigSpec.BooleanValue DEBUG_COLLISION = BUILDER
            .comment("Draw the collision boxes the charm physics uses")
            .define("debugCollision", false);
    /**
     * The spec accepts only values from 1 to 64, and before loading maxSolverIterations gives the
     * default 16.
     */
    private static final ForgeConfigSpec.IntValue MAX_SOLVER_ITERATIONS = BUILDER
            .comment("Upper limit on a charm definition's solver iterations")
            .defineInRange("maxSolverIterations", 16, 1, 64);
    private static final ForgeConfigSpec.BooleanValue ENABLE_ACCELERATED_RENDERING = BUILDER
            .comment("Use Accelerated Rendering for charm meshes when that mod is loaded")
            .define("enableAcceleratedRendering", true);
    /**
     * Static fields initialize top to bottom, so build() runs after every define above it; an
     * option defined below this line would not be part of SPEC.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    private TaczCharmsConfig() {
    }

    public static boolean enablePhysics() {
        return value(ENABLE_PHYSICS);
    }

    public static boolean debugCollision() {
        return value(DEBUG_COLLISION);
    }

    public static int maxSolverIterations() {
        return value(MAX_SOLVER_ITERATIONS);
    }

    public static boolean enableAcceleratedRendering() {
        return value(ENABLE_ACCELERATED_RENDERING);
    }

    /**
     * The generic parameter lets the boolean and int options share this one check, and get() is
     * reached only after SPEC reports itself loaded.
     */
    private static <T> T value(ForgeConfigSpec.ConfigValue<T> value) {
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }
}
