/*
 * Supplies a flat palette button and the shared colors that the charm list panel reuses for its
 * background, border and text.
 */
package com.NorveLix.taczcharms.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Dark button for the charm editing palette, with a light border while hovered or focused.
 */
public final class CharmPaletteButton extends Button {
    public static final int BACKGROUND_COLOR = 0xAF222222;
    public static final int TEXT_COLOR = 0xFFF3EFE0;
    public static final int HOVER_BORDER_COLOR = TEXT_COLOR;
    private static final int DISABLED_TEXT_COLOR = 0xFF777777;

    public CharmPaletteButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, f_252438_);
    }

    /**
     * Replaces the default widget look. It fills the full bounds with BACKGROUND_COLOR, adds a
     * one-pixel frame only while the state check passes, then draws the message in light text or
     * in DISABLED_TEXT_COLOR, chosen by a boolean field.
     */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, BACKGROUND_COLOR);
        if (this.m_198029_()) {
            graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + 1, HOVER_BORDER_COLOR);
            graphics.m_280509_(this.m_252754_(), this.m_252907_() + this.f_93619_ - 1, this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, HOVER_BORDER_COLOR);
            // The side edges run from y + 1 to height - 1, so the corners already drawn by the top
            // and bottom edges are not drawn again.
            graphics.m_280509_(this.m_252754_(), this.m_252907_() + 1, this.m_252754_() + 1, this.m_252907_() + this.f_93619_ - 1, HOVER_BORDER_COLOR);
            graphics.m_280509_(this.m_252754_() + this.f_93618_ - 1, this.m_252907_() + 1, this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_ - 1, HOVER_BORDER_COLOR);
        }
        int textColor = this.f_93623_ ? TEXT_COLOR : DISABLED_TEXT_COLOR;
        this.m_280139_(graphics, Minecraft.m_91087_().f_91062_, textColor);
    }
}
