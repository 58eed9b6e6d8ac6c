// Stand-in for Minecraft's Button: a widget that runs its OnPress when clicked. The vanilla look is
// not stood in, so subclasses draw themselves.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class Button extends AbstractWidget {
    /** DEFAULT_NARRATION. */
    protected static final CreateNarration f_252438_ = new CreateNarration() {
    };
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** onClick: presses the button. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        onPress.m_93750_(this);
    }

    public interface OnPress {
        /** onPress. */
        void m_93750_(Button button);
    }

    /** Narration is not stood in. */
    public interface CreateNarration {
    }
}
