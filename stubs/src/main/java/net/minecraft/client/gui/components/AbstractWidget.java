// Stand-in for Minecraft's AbstractWidget: a rectangle with a message that draws itself and takes
// left clicks while active.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    /** width. */
    protected int f_93618_;
    /** height. */
    protected int f_93619_;
    /** active. */
    public boolean f_93623_ = true;
    private int x;
    private int y;
    private boolean hovered;
    private boolean focused;
    private final Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** getX. */
    public int m_252754_() {
        return x;
    }

    /** getY. */
    public int m_252907_() {
        return y;
    }

    /** setFocused. */
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    /** isHoveredOrFocused. */
    public boolean m_198029_() {
        return hovered || focused;
    }

    /** render: notes whether the mouse is over the widget, then draws it. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        hovered = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderWidget. */
    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** renderString: the message centred in the widget, 2 pixels in from each side. */
    public void m_280139_(GuiGraphics graphics, Font font, int color) {
        int centre = x + f_93618_ / 2;
        int textY = (y + y + f_93619_ - font.f_92710_) / 2 + 1;
        graphics.m_280614_(font, message, centre - font.m_92895_(message.getString()) / 2, textY, color, true);
    }

    /** mouseClicked: a left click inside an active widget is its click. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93623_ || button != 0 || mouseX < x || mouseY < y || mouseX >= x + f_93618_ || mouseY >= y + f_93619_) {
            return false;
        }
        m_5716_(mouseX, mouseY);
        return true;
    }

    /** onClick. */
    public abstract void m_5716_(double mouseX, double mouseY);
}
