// Stand-in for Accelerated Rendering's entity feature switches.
package com.github.argon4w.acceleratedrendering.features.entities;

import com.github.argon4w.acceleratedrendering.core.meshes.MeshType;

import net.minecraftforge.fml.ModList;

public final class AcceleratedEntityRenderingFeature {
    private AcceleratedEntityRenderingFeature() {
    }

    public static boolean isEnabled() {
        return ModList.get().isLoaded("acceleratedrendering");
    }

    /**
     * Fixed here; the mod takes these switches from its config.
     */
    public static boolean shouldUseAcceleratedPipeline() {
        return true;
    }

    public static boolean shouldAccelerateInGui() {
        return false;
    }

    public static MeshType getMeshType() {
        return MeshType.CLIENT;
    }
}
