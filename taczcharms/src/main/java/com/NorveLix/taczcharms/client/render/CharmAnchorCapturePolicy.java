package com.NorveLix.taczcharms.client.render;

import net.minecraft.world.item.ItemDisplayContext;

public final class CharmAnchorCapturePolicy {
    private CharmAnchorCapturePolicy() {
    }

    // First-person contexts always capture; other contexts only outside the shadow pass.
    public static boolean allowsCapture(boolean shadowPass, ItemDisplayContext displayContext) {
        if (displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
            || displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) {
            return true;
        }
        return !shadowPass;
    }
}
