/*
 * Builds the fixed-size bind and unbind charm buttons and computes their screen positions. Bind
 * toggles CharmInventoryPicker, and unbind sends an UnbindCharmMessage to the server holding a
 * value read from the local player's inventory. The first button sits at a left margin near the
 * bottom, with the second beside it.
 */
package com.NorveLix.taczcharms.client.gui;

import com.NorveLix.taczcharms.network.ModNetwork;
import com.NorveLix.taczcharms.network.UnbindCharmMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class CharmRefitBridge {
    public static final int BUTTON_WIDTH = 72;
    public static final int BUTTON_HEIGHT = 16;
    public static final int BUTTON_GAP = 4;

    private CharmRefitBridge() {
    }

    public static CharmPaletteButton bindButton(int x, int y) {
        return new CharmPaletteButton(
            x,
            y,
            BUTTON_WIDTH,
            BUTTON_HEIGHT,
            Component.m_237115_("gui.tacz_charms.bind"),
            button -> CharmInventoryPicker.toggle()
        );
    }

    public static CharmPaletteButton unbindButton(int x, int y) {
        return new CharmPaletteButton(
            x,
            y,
            BUTTON_WIDTH,
            BUTTON_HEIGHT,
            Component.m_237115_("gui.tacz_charms.unbind"),
            button -> {
                Minecraft minecraft = Minecraft.m_91087_();
                // Without a local player there is no inventory to read, so the click does nothing.
                if (minecraft.f_91074_ == null) {
                    return;
                }

                ModNetwork.sendToServer(new UnbindCharmMessage(minecraft.f_91074_.m_150109_().f_35977_));
            }
        );
    }

    public static int buttonsX(int screenWidth) {
        // The screen width is ignored, so x is always 12.
        return 12;
    }

    public static int buttonsY(int screenHeight) {
        // A height of 240 gives 240 - 16 - 12 = 212, while any height below 62 clamps y to 34.
        return Math.max(34, screenHeight - BUTTON_HEIGHT - 12);
    }

    public static int secondButtonX(int firstButtonX) {
        // With the first button at x 12, the second starts at 12 + 72 + 4 = 88.
        return firstButtonX + BUTTON_WIDTH + BUTTON_GAP;
    }
}
