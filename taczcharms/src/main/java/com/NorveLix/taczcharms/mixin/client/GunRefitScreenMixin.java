/*
 * Adds charm binding controls to the TACZ gun refit screen and routes input to them ahead of the
 * screen's own handling. After init it adds bind and unbind buttons placed by CharmRefitBridge.
 * After each render it updates anchor hover, draws the inventory picker, and then draws the
 * selection overlay on top. The picker gets each click and scroll first. While
 * CharmAnchorSelection is active, it takes over clicks and Escape.
 */
package com.NorveLix.taczcharms.mixin.client;

import com.NorveLix.taczcharms.client.gui.CharmAnchorSelection;
import com.NorveLix.taczcharms.client.gui.CharmInventoryPicker;
import com.NorveLix.taczcharms.client.gui.CharmRefitBridge;
import com.tacz.guns.client.gui.GunRefitScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GunRefitScreen.class, remap = false)
public abstract class GunRefitScreenMixin extends Screen {
    /**
     * Exists only to satisfy Screen's constructor, so the mixin can extend Screen and call its
     * members.
     */
    protected GunRefitScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = {"init", "m_7856_"}, at = @At("TAIL"), remap = false, require = 0)
    private void taczCharms$addCharmButtons(CallbackInfo ci) {
        CharmInventoryPicker.reset();
        int x = CharmRefitBridge.buttonsX(this.f_96543_);
        int y = CharmRefitBridge.buttonsY(this.f_96544_);
        Button bind = CharmRefitBridge.bindButton(x, y);
        // The unbind button goes on the same row as bind, at the x given by secondButtonX.
        Button unbind = CharmRefitBridge.unbindButton(CharmRefitBridge.secondButtonX(x), y);
        this.m_142416_(bind);
        this.m_142416_(unbind);
    }

    @Inject(method = {"render", "m_88315_"}, at = @At("TAIL"), remap = false, require = 0)
    private void taczCharms$renderAnchorSelection(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Hover is updated before anything is drawn, so the overlay drawn last reflects this
        // frame's mouse position.
        CharmAnchorSelection.updateHover(mouseX, mouseY, this.f_96543_, this.f_96544_);
        CharmInventoryPicker.render(graphics, this.f_96543_, this.f_96544_, mouseX, mouseY);
        CharmAnchorSelection.renderOverlay(graphics);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (CharmInventoryPicker.mouseClicked(mouseX, mouseY, button, this.f_96543_, this.f_96544_)) {
            return true;
        }
        // With no active selection, the click goes to the normal screen handling.
        if (!CharmAnchorSelection.active()) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            CharmAnchorSelection.cancel();
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && CharmAnchorSelection.confirm()) {
            return true;
        }
        // While selection is active, every other click is consumed so it never reaches the
        // screen's widgets, including a left click that confirm rejects.
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (CharmInventoryPicker.mouseScrolled(mouseX, mouseY, delta, this.f_96543_, this.f_96544_)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // During selection Escape cancels the selection instead of closing the
        // screen.
        if (CharmAnchorSelection.active() && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            CharmAnchorSelection.cancel();
            return true;
        }
        // Keys other than Escape still reach the screen while selection is active.
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
