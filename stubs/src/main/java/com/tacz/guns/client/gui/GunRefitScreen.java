// Stand-in for the gun mod's GunRefitScreen: the screen for refitting the held gun. Its attachment
// slots are not stood in; it draws only the widgets added to it.
package com.tacz.guns.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class GunRefitScreen extends Screen {
    public GunRefitScreen() {
        super(Component.m_237119_());
    }

    @Override
    protected void m_7856_() {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
