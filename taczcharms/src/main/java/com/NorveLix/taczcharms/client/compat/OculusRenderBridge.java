/*
 * Asks TaCZ's Oculus compat whether the shadow pass is rendering. The answer is false when Oculus
 * is absent, and permanently false after the first failure.
 */
package com.NorveLix.taczcharms.client.compat;

import com.NorveLix.taczcharms.TaczCharms;
import com.tacz.guns.compat.oculus.OculusCompat;

import net.minecraftforge.fml.ModList;

public final class OculusRenderBridge {
    private static final String MOD_ID = "oculus";
    private static boolean disabled;

    private OculusRenderBridge() {
    }

    /**
     * A null mod list, which can happen before mods are loaded, is treated as Oculus being absent.
     */
    public static boolean isShadowPass() {
        ModList modList = ModList.get();
        if (disabled || modList == null || !modList.isLoaded(MOD_ID)) {
            return false;
        }
        try {
            return OculusCompat.isRenderShadow();
        } catch (LinkageError | RuntimeException ex) {
            disabled = true;
            TaczCharms.LOGGER.warn("Disabling Oculus charm pass compatibility; falling back to the normal render path.", ex);
            return false;
        }
    }
}
