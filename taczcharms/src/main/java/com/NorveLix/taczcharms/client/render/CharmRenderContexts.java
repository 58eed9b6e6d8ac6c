/*
 * Decides which item display contexts count for capture.
 */
package com.NorveLix.taczcharms.client.render;

import net.minecraft.world.item.ItemDisplayContext;

public final class CharmRenderContexts {
    private CharmRenderContexts() {
    }

    /**
     * True only for the two third-person hand contexts; every other context returns false.
     */
    public static boolean shouldCaptureItemContext(ItemDisplayContext context) {
        return context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
            || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }
}
