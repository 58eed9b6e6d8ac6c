// Stand-in for Minecraft's GuiGraphics: records fills, texts and items as DESIGN.md's draw lines;
// items also go through the host's item renderer into the given buffers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ScreenCommands;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RecordingBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class GuiGraphics {
    private final MultiBufferSource buffers;
    private final List<String> draws = new ArrayList<>();
    /** The scissor rectangle (x1, y1, x2, y2), or null when off. */
    private int[] scissor;

    public GuiGraphics(MultiBufferSource buffers) {
        this.buffers = buffers;
    }

    /** The draw lines so far, in order. */
    public List<String> draws() {
        return draws;
    }

    /** fill: corners in either order; cut to the scissor. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        int left = Math.min(x1, x2), top = Math.min(y1, y2), right = Math.max(x1, x2), bottom = Math.max(y1, y2);
        if (scissor != null) {
            left = Math.max(left, scissor[0]);
            top = Math.max(top, scissor[1]);
            right = Math.min(right, scissor[2]);
            bottom = Math.min(bottom, scissor[3]);
        }
        if (left < right && top < bottom) {
            draws.add("fill " + left + " " + top + " " + right + " " + bottom + " " + color(color));
        }
    }

    /** drawString: returns the x after the text. */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        String shown = text.getString();
        if (inScissor(x, y)) {
            draws.add("text \"" + shown + "\" " + x + " " + y + " " + color(color));
        }
        return x + font.m_92895_(shown) + (shadow ? 1 : 0);
    }

    /** renderItem: a 16 pixel item with its top left corner at (x, y). */
    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack.m_41619_() || !inScissor(x, y)) {
            return;
        }
        draws.add("item " + ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + " "
                + (stack.m_41782_() ? stack.m_41783_() : "{}") + " " + x + " " + y);
        PoseStack pose = new PoseStack();
        pose.m_252880_(x + 8, y + 8, 150);
        pose.m_85841_(16, -16, 16);
        // Full bright light.
        Minecraft.m_91087_().m_91291_().renderStatic(stack, ItemDisplayContext.GUI, 0xF000F0, OverlayTexture.f_118083_, pose, buffers);
    }

    /** enableScissor. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        scissor = new int[] {x1, y1, x2, y2};
    }

    /** disableScissor. */
    public void m_280618_() {
        scissor = null;
    }

    private boolean inScissor(int x, int y) {
        return scissor == null || x >= scissor[0] && y >= scissor[1] && x < scissor[2] && y < scissor[3];
    }

    private static String color(int color) {
        return String.format("#%08X", color);
    }

    /** The host's frame: the open screen drawn at the mouse; its draw lines, then its buffers' mesh lines. */
    public static List<String> renderOpenScreen(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ == null) {
            return List.of();
        }
        RecordingBufferSource buffers = new RecordingBufferSource();
        GuiGraphics graphics = new GuiGraphics(buffers);
        minecraft.f_91080_.m_88315_(graphics, (int) ScreenCommands.mouseX, (int) ScreenCommands.mouseY, partialTick);
        List<String> lines = new ArrayList<>(graphics.draws);
        lines.addAll(buffers.describe());
        return lines;
    }
}
