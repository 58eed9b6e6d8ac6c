/*
 * Hooks the TACZ gun item renderer so charms are drawn inside the gun's own render pass. Each
 * render path opens a CharmRenderContext frame at its start, asks CharmRenderer to draw captured
 * charms with the gun's PoseStack near its end, and closes the frame on return. The first-person
 * path also brackets the frame for CharmAnchorSelection. Item rendering is wrapped only when
 * CharmRenderContexts.shouldCaptureItemContext accepts the display context, and the same check
 * guards begin, draw and end so they stay paired.
 */
package com.NorveLix.taczcharms.mixin.client;

import com.NorveLix.taczcharms.client.gui.CharmAnchorSelection;
import com.NorveLix.taczcharms.client.render.CharmRenderContext;
import com.NorveLix.taczcharms.client.render.CharmRenderContexts;
import com.NorveLix.taczcharms.client.render.CharmRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GunItemRendererWrapper.class, remap = false)
public class GunItemRendererWrapperMixin {
    @Inject(method = "renderFirstPerson", at = @At("HEAD"))
    private void taczCharms$beginFirstPersonCharmFrame(
            LocalPlayer player,
            ItemStack itemStack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight,
            float partialTicks,
            CallbackInfo ci
    ) {
        // This method receives no overlay argument, so the constant OverlayTexture.f_118083_ is
        // passed, along with the partial ticks.
        CharmRenderContext.begin(itemStack, displayContext, buffer, combinedLight, OverlayTexture.f_118083_, partialTicks, true);
        CharmRenderContext.Frame frame = CharmRenderContext.current();
        // Passes true when no frame was opened or the frame reports that it cannot capture
        // anchors.
        CharmAnchorSelection.beginRenderedFrame(frame == null || !frame.canCaptureAnchors());
    }

    @Inject(method = "renderFirstPerson", at = @At("RETURN"))
    private void taczCharms$endFirstPersonCharmFrame(
            LocalPlayer player,
            ItemStack itemStack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight,
            float partialTicks,
            CallbackInfo ci
    ) {
        // The draw runs while the frame opened at HEAD is still current, and the steps unwind in
        // the reverse order of the HEAD hook.
        CharmRenderer.renderCapturedOnCurrentFrame(poseStack);
        CharmAnchorSelection.endRenderedFrame();
        CharmRenderContext.end();
    }

    /**
     * require = 0 lets the game run without this hook when neither method name matches; no partial
     * tick is available here, so 0.0F is used.
     */
    @Inject(method = {"renderByItem", "m_108829_"}, at = @At("HEAD"), remap = false, require = 0)
    private void taczCharms$beginItemCharmFrame(
            ItemStack itemStack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight,
            int combinedOverlay,
            CallbackInfo ci
    ) {
        if (CharmRenderContexts.shouldCaptureItemContext(displayContext)) {
            CharmRenderContext.begin(itemStack, displayContext, buffer, combinedLight, combinedOverlay, 0.0F, true);
        }
    }

    /**
     * Runs just before each PoseStack popPose call in renderByItem, so charms are drawn while the
     * gun's pose transforms are still on the stack.
     */
    @Inject(
            method = "renderByItem",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V", shift = At.Shift.BEFORE),
            remap = false,
            require = 0
    )
    private void taczCharms$renderItemCharmBeforeGunPosePopDev(
            ItemStack itemStack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight,
            int combinedOverlay,
            CallbackInfo ci
    ) {
        taczCharms$renderItemCharmBeforeGunPosePop(itemStack, displayContext, poseStack);
    }

    /**
     * Same as the hook above, but for method m_108829_ and invoke target m_85849_; both hooks
     * route to one helper.
     */
    @Inject(
            method = "m_108829_",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;m_85849_()V", shift = At.Shift.BEFORE),
            remap = false,
            require = 0
    )
    private void taczCharms$renderItemCharmBeforeGunPosePopProd(
            ItemStack itemStack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight,
            int combinedOverlay,
            CallbackInfo ci
    ) {
        taczCharms$renderItemCharmBeforeGunPosePop(itemStack, displayContext, poseStack);
    }

    private void taczCharms$renderItemCharmBeforeGunPosePop(
            ItemStack itemStack,
            ItemDisplayContext displayContext,
            PoseStack poseStack
    ) {
        // Skipping when the context is not captured keeps the draw from running against a frame
        // this render did not open.
        if (CharmRenderContexts.shouldCaptureItemContext(displayContext)) {
            CharmRenderer.renderCapturedOnCurrentFrame(poseStack);
        }
    }

    @Inject(method = {"renderByItem", "m_108829_"}, at = @At("RETURN"), remap = false, require = 0)
    private void taczCharms$endItemCharmFrame(
            ItemStack itemStack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight,
            int combinedOverlay,
            CallbackInfo ci
    ) {
        // Ends only frames that the HEAD hook began, using the same display-context check.
        if (CharmRenderContexts.shouldCaptureItemContext(displayContext)) {
            CharmRenderContext.end();
        }
    }
}
