/*
 * Holds a charm definition whose @SerializedName keys show it is filled by Gson, and converts its
 * sections into runtime types. Physics becomes CharmPhysicsSettings, parts or a layout name become
 * a CharmModelLayout, and render data becomes a sanitized Render record. Missing sections fall
 * back to CharmPhysicsSettings.DEFAULT and Render.DEFAULT, either stored by normalized() or
 * substituted on each read. Field initializers in Parts and Physics supply defaults for keys
 * absent from the input.
 */
package com.NorveLix.taczcharms.charm;

import com.NorveLix.taczcharms.client.physics.CharmPhysicsSettings;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class CharmDefinition {
    private ResourceLocation model;
    private ResourceLocation texture;
    private String layout;
    private Parts parts;
    private Physics physics;
    private Render render;

    /**
     * Mutates and returns this, so it can be chained after parsing. The layout is left untouched
     * because layout() resolves it on every call.
     */
    public CharmDefinition normalized() {
        if (this.physics == null) {
            this.physics = Physics.from(CharmPhysicsSettings.DEFAULT);
        }
        if (this.render == null) {
            this.render = Render.DEFAULT;
        }
        return this;
    }

    public ResourceLocation model() {
        return this.model;
    }

    public ResourceLocation texture() {
        return this.texture;
    }

    /**
     * Builds a fresh settings object on each call and falls back to defaults when the physics
     * section is absent, so it works even if normalized() was never called.
     */
    public CharmPhysicsSettings physics() {
        Physics normalized = this.physics == null ? Physics.from(CharmPhysicsSettings.DEFAULT) : this.physics;
        return normalized.toSettings();
    }

    /**
     * Resolved on each call, and explicit parts take priority over the layout name.
     */
    public CharmModelLayout layout() {
        return CharmModelLayout.from(this.layout, this.parts);
    }

    public Render render() {
        return this.render == null ? Render.DEFAULT : this.render;
    }

    /**
     * Each default is kept when its key is missing; with every default in place, toLayout yields
     * the same names and lists as CharmModelLayout.ROD_DOUBLE_RING.
     */
    public static final class Parts {
        private String anchor = "gun_anchor";
        private String attachment = "attachment";
        @SerializedName("fixed_ring")
        private String fixedRing = "gun_ring";
        @SerializedName("dynamic_ring")
        private String dynamicRing = "charm_ring";
        private String body = "body";
        private List<String> collision = List.of();

        /**
         * The fixed ring serves as both the fixed pivot and a fixed part, and the dynamic ring
         * likewise for the dynamic side. attachment, fixedRing, dynamicRing and body must be
         * non-null, because List.of throws NullPointerException on null elements.
         */
        CharmModelLayout toLayout() {
            return new CharmModelLayout(
                    this.anchor,
                    this.fixedRing,
                    this.dynamicRing,
                    List.of(this.attachment, this.fixedRing),
                    List.of(this.dynamicRing, this.body),
                    this.collision);
        }
    }

    /**
     * Defaults mirror CharmPhysicsSettings.DEFAULT so that omitted keys keep default values; no
     * range checking happens in this class.
     */
    public static final class Physics {
        private float mass = CharmPhysicsSettings.DEFAULT.mass();
        @SerializedName("rope_length")
        private float ropeLength = CharmPhysicsSettings.DEFAULT.ropeLength();
        private float damping = CharmPhysicsSettings.DEFAULT.damping();
        private float stiffness = CharmPhysicsSettings.DEFAULT.stiffness();
        @SerializedName("solver_iterations")
        private int solverIterations = CharmPhysicsSettings.DEFAULT.solverIterations();
        @SerializedName("gravity_scale")
        private float gravityScale = CharmPhysicsSettings.DEFAULT.gravityScale();

        private CharmPhysicsSettings toSettings() {
            return new CharmPhysicsSettings(
                    this.mass,
                    this.ropeLength,
                    this.damping,
                    this.stiffness,
                    this.solverIterations,
                    this.gravityScale);
        }

        /**
         * The inverse of toSettings, used when the whole physics section is missing.
         */
        private static Physics from(CharmPhysicsSettings settings) {
            Physics physics = new Physics();
            physics.mass = settings.mass();
            physics.ropeLength = settings.ropeLength();
            physics.damping = settings.damping();
            physics.stiffness = settings.stiffness();
            physics.solverIterations = settings.solverIterations();
            physics.gravityScale = settings.gravityScale();
            return physics;
        }
    }

    public record Render(float[] scale,
                         float[] rotation,
                         @SerializedName("dynamic_rotation") float[] dynamicRotation,
                         float[] tint,
                         @SerializedName("forward_axis") float[] forwardAxis,
                         @SerializedName("anchor_clearance_pixels") Float anchorClearancePixels) {
        public static final Render DEFAULT = new Render(
                new float[] {1.0F, 1.0F, 1.0F},
                new float[] {0.0F, 0.0F, 0.0F},
                new float[] {0.0F, 0.0F, 0.0F},
                new float[] {1.0F, 1.0F, 1.0F},
                new float[] {0.0F, 0.0F, 1.0F},
                0.32F);

        /**
         * Every construction path, DEFAULT included, passes through here, so all four arrays come
         * out with length 3 and finite entries. A missing or non-finite clearance becomes 0.32,
         * and a negative one is clamped to 0; for example, -1.5 gives 0.
         */
        public Render {
            scale = normalizedTriple(scale, 1.0F);
            rotation = normalizedTriple(rotation, 0.0F);
            dynamicRotation = normalizedTriple(dynamicRotation, 0.0F);
            tint = normalizedTriple(tint, 1.0F);
            forwardAxis = normalizedAxis(forwardAxis);
            anchorClearancePixels = anchorClearancePixels != null
                    && Float.isFinite(anchorClearancePixels) ? Math.max(0.0F, anchorClearancePixels) : 0.32F;
        }

        /**
         * Returns a new array built from at most the first three entries, replacing non-finite
         * ones and padding short input with the fallback. For example, {2, NaN} with fallback 1
         * gives {2, 1, 1}; extra entries are dropped.
         */
        private static float[] normalizedTriple(float[] values, float fallback) {
            float[] triple = new float[] {fallback, fallback, fallback};
            if (values != null) {
                for (int i = 0; i < Math.min(values.length, 3); i++) {
                    triple[i] = Float.isFinite(values[i]) ? values[i] : fallback;
                }
            }
            return triple;
        }

        /**
         * Scales the axis to unit length, and a squared length under 1e-6 or one that overflows
         * becomes +Z. For example, {0, 3, 4} has squared length 25 and inverse length 0.2, giving
         * {0, 0.6, 0.8}.
         */
        private static float[] normalizedAxis(float[] values) {
            float[] axis = normalizedTriple(values, 0.0F);
            float lengthSquared = axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2];
            if (!Float.isFinite(lengthSquared) || lengthSquared < 1.0E-6F) {
                return new float[] {0.0F, 0.0F, 1.0F};
            }
            float inverseLength = (float) (1.0 / Math.sqrt(lengthSquared));
            return new float[] {
                axis[0] * inverseLength,
                axis[1] * inverseLength,
                axis[2] * inverseLength
            };
        }

        @SerializedName("dynamic_rotation")
        public float[] dynamicRotation() {
            return dynamicRotation;
        }

        @SerializedName("forward_axis")
        public float[] forwardAxis() {
            return forwardAxis;
        }

        @SerializedName("anchor_clearance_pixels")
        public Float anchorClearancePixels() {
            return anchorClearancePixels;
        }
    }
}
