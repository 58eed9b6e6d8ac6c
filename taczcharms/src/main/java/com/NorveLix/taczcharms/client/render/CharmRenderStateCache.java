/*
 * Keeps per-charm physics, hinge and roll state alive across frames in static maps. The maps are
 * keyed by value records built from a GunCharmData binding, so two bindings with equal fields
 * share state. The hinge and roll getters wrap the same binding key with a layer name to keep
 * separate states for the same binding. The four state maps are plain HashMaps used without locks.
 * Only the frame-claim map is accessed under synchronization.
 */
package com.NorveLix.taczcharms.client.render;

import com.NorveLix.taczcharms.charm.GunCharmData;
import com.NorveLix.taczcharms.client.physics.CharmPhysicsState;
import com.NorveLix.taczcharms.client.physics.CharmRigidPhysicsState;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;

final class CharmRenderStateCache {
    private static final Map<Object, CharmPhysicsState> STATES = new HashMap<>();
    private static final Map<Object, CharmRigidPhysicsState> RIGID_STATES = new HashMap<>();
    private static final Map<Object, CharmHingeState> HINGE_STATES = new HashMap<>();
    private static final Map<Object, CharmAxialRollState> AXIAL_ROLL_STATES = new HashMap<>();
    /**
     * Holds the last frame key claimed for each rigid state. The keys are weakly held, so this map
     * does not keep a state object alive by itself.
     */
    private static final Map<CharmRigidPhysicsState, Long> PHYSICS_FRAME_KEYS = new WeakHashMap<>();

    private CharmRenderStateCache() {
    }

    static CharmPhysicsState get(Object key) {
        return STATES.computeIfAbsent(key, ignored -> new CharmPhysicsState());
    }

    static CharmPhysicsState get(GunCharmData binding) {
        return get(RenderStateKey.from(binding));
    }

    static CharmRigidPhysicsState getRigid(GunCharmData binding) {
        return RIGID_STATES.computeIfAbsent(RenderStateKey.from(binding), ignored -> new CharmRigidPhysicsState());
    }

    /**
     * Returns true only the first time a state is claimed for a given frame key. For example,
     * claim(s, 5) returns true, a repeat returns false, and claim(s, 6) returns true again. The
     * boxed previous value is unboxed, so the comparison is by number and not by reference.
     */
    static boolean claimPhysicsFrame(CharmRigidPhysicsState state, long frameKey) {
        synchronized (PHYSICS_FRAME_KEYS) {
            var previous = PHYSICS_FRAME_KEYS.get(state);
            if (previous != null && previous == frameKey) {
                return false;
            }

            PHYSICS_FRAME_KEYS.put(state, frameKey);
            return true;
        }
    }

    static CharmHingeState getHinge(GunCharmData binding) {
        return HINGE_STATES.computeIfAbsent(RenderStateKey.from(binding), ignored -> new CharmHingeState());
    }

    /**
     * The body hinge and the plain hinge share HINGE_STATES. The "body" wrapper key never equals a
     * bare RenderStateKey, so each binding can have both.
     */
    static CharmHingeState getBodyHinge(GunCharmData binding) {
        return HINGE_STATES.computeIfAbsent(new LayerStateKey("body", RenderStateKey.from(binding)), ignored -> new CharmHingeState());
    }

    static CharmAxialRollState getBodyRoll(GunCharmData binding) {
        return AXIAL_ROLL_STATES.computeIfAbsent(new LayerStateKey("body_roll", RenderStateKey.from(binding)), ignored -> new CharmAxialRollState());
    }

    /**
     * A record, so equals and hashCode compare every field. An absent charm id becomes "missing",
     * so all bindings without one share state when their other fields match.
     */
    private record RenderStateKey(String charmId, ResourceLocation displayId, String boneName, int cubeIndex, int hitX, int hitY, int hitZ,
                                  int normalX, int normalY, int normalZ, int offsetX, int offsetY, int offsetZ) {
        private static RenderStateKey from(GunCharmData binding) {
            return new RenderStateKey(
                    binding.charmIdOptional().map(ResourceLocation::toString).orElse("missing"),
                    binding.displayId(),
                    binding.boneName(),
                    binding.cubeIndex(),
                    bits(binding.localHit().x),
                    bits(binding.localHit().y),
                    bits(binding.localHit().z),
                    bits(binding.localNormal().x),
                    bits(binding.localNormal().y),
                    bits(binding.localNormal().z),
                    bits(binding.localOffset().x),
                    bits(binding.localOffset().y),
                    bits(binding.localOffset().z)
            );
        }

        /**
         * Compares floats by their bit pattern. Because of this, 0.0 and −0.0 give different keys,
         * while NaN and infinities are all mapped to the key for 0.0.
         */
        private static int bits(float value) {
            return Float.floatToIntBits(Float.isFinite(value) ? value : 0.0F);
        }
    }

    private record LayerStateKey(String layer, RenderStateKey binding) {
    }
}
