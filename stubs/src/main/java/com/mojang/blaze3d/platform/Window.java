// Stand-in for Mojang's Window: an 854x480 framebuffer at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width = 854;
    private final int height = 480;
    private final int guiScale = 2;

    /** getWidth: framebuffer width. */
    public int m_85441_() {
        return width;
    }

    /** getHeight: framebuffer height. */
    public int m_85442_() {
        return height;
    }

    /** getGuiScaledWidth. */
    public int m_85445_() {
        return (width + guiScale - 1) / guiScale;
    }

    /** getGuiScaledHeight. */
    public int m_85446_() {
        return (height + guiScale - 1) / guiScale;
    }
}
