// Stand-in for Minecraft's GameRenderer: the host's frame loop (projection, game time, frame delta,
// the held item in first person, an Oculus shadow pass first when that mod is loaded, then the open
// screen) and the commands frame, third, item and look. Like the host it keeps its buffers from frame
// to frame, and it marks its world, hand and GUI passes for Accelerated Rendering.
package net.minecraft.client.renderer;

import com.github.argon4w.acceleratedrendering.core.CoreFeature;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;
import com.tacz.guns.compat.oculus.OculusCompat;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;

public final class GameRenderer {
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final RecordingBufferSource BUFFERS = new RecordingBufferSource();
    /** The shadow pass draws into buffers of its own, as the shader mod does. */
    private static final RecordingBufferSource SHADOW_BUFFERS = new RecordingBufferSource();

    private GameRenderer() {
    }

    public static void register() {
        Main.COMMANDS.put("frame", (words, out) -> {
            int frames = words.length > 1 ? Integer.parseInt(words[1]) : 1;
            if (frames < 1) {
                throw new IllegalArgumentException("frame [n >= 1]");
            }
            List<String> draws = List.of();
            for (int i = 0; i < frames; i++) {
                draws = frame();
            }
            print(draws, out);
        });
        Main.COMMANDS.put("third", (words, out) -> {
            beginFrame();
            BUFFERS.clear();
            PoseStack poseStack = new PoseStack();
            // The right hand of the player seen from behind, in front of the camera.
            poseStack.m_252880_(0.4F, -0.8F, -2.5F);
            inPass(CoreFeature.Pass.LEVEL, () -> Minecraft.m_91087_().m_91291_().renderStatic(held(),
                    ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, FULL_BRIGHT, OverlayTexture.f_118083_, poseStack, BUFFERS));
            print(BUFFERS.describe(), out);
        });
        Main.COMMANDS.put("item", (words, out) -> {
            ItemStack stack = Minecraft.m_91087_().f_91074_.m_150109_().m_8020_(Integer.parseInt(words[1]));
            RecordingBufferSource buffer = new RecordingBufferSource();
            // A 16 pixel GUI item at (0, 0); only its mesh is printed.
            inPass(CoreFeature.Pass.GUI, () -> new GuiGraphics(buffer).m_280480_(stack, 0, 0));
            print(buffer.describe(), out);
        });
        Main.COMMANDS.put("look", (words, out) -> {
            Minecraft.m_91087_().f_91074_.f_19857_ = Float.parseFloat(words[1]);
            Minecraft.m_91087_().f_91074_.f_19858_ = Float.parseFloat(words[2]);
            out.println("looking at yaw " + words[1] + " pitch " + words[2]);
        });
    }

    /**
     * One frame: the held item in first person (after a shadow pass with oculus, whose draws are
     * listed first, each after "shadow"), then the open screen.
     */
    private static List<String> frame() {
        beginFrame();
        List<String> draws = new ArrayList<>();
        if (ModList.get().isLoaded("oculus")) {
            SHADOW_BUFFERS.clear();
            OculusCompat.setRenderShadow(true);
            try {
                inPass(CoreFeature.Pass.HAND, () -> renderFirstPerson(SHADOW_BUFFERS));
            } finally {
                OculusCompat.setRenderShadow(false);
            }
            SHADOW_BUFFERS.describe().forEach(line -> draws.add("shadow " + line));
        }
        BUFFERS.clear();
        inPass(CoreFeature.Pass.HAND, () -> renderFirstPerson(BUFFERS));
        draws.addAll(BUFFERS.describe());
        inPass(CoreFeature.Pass.GUI, () -> draws.addAll(GuiGraphics.renderOpenScreen(0.0F)));
        return draws;
    }

    private static void inPass(CoreFeature.Pass pass, Runnable draw) {
        CoreFeature.setPass(pass);
        try {
            draw.run();
        } finally {
            CoreFeature.setPass(CoreFeature.Pass.NONE);
        }
    }

    /** Perspective projection (fov 70, 854x480), one game tick further, a frame delta of one tick. */
    private static void beginFrame() {
        Minecraft minecraft = Minecraft.m_91087_();
        float aspect = (float) minecraft.m_91268_().m_85441_() / minecraft.m_91268_().m_85442_();
        RenderSystem.setProjectionMatrix(new Matrix4f().setPerspective((float) Math.toRadians(70.0), aspect, 0.05F, 1000.0F));
        minecraft.f_91073_.setGameTime(minecraft.f_91073_.m_46467_() + 1);
        minecraft.frameDelta = 1.0F;
    }

    /** A gun goes through its wrapper's first-person path, any other item through the item renderer. */
    private static void renderFirstPerson(MultiBufferSource buffer) {
        ItemStack stack = held();
        if (!stack.m_41619_() && IClientItemExtensions.of(stack.m_41720_()).getCustomRenderer() instanceof GunItemRendererWrapper gun) {
            gun.renderFirstPerson(Minecraft.m_91087_().f_91074_, stack, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                    new PoseStack(), buffer, FULL_BRIGHT, 0.0F);
            return;
        }
        Minecraft.m_91087_().m_91291_().renderStatic(stack, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, FULL_BRIGHT,
                OverlayTexture.f_118083_, new PoseStack(), buffer);
    }

    private static ItemStack held() {
        return Minecraft.m_91087_().f_91074_.m_150109_().m_36056_();
    }

    private static void print(List<String> draws, PrintStream out) {
        if (draws.isEmpty()) {
            out.println("nothing drawn");
        }
        draws.forEach(out::println);
    }
}
