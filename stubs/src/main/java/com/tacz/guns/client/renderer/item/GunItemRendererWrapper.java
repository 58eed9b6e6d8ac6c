// Stand-in for the gun mod's gun item renderer: places the held gun in view and draws its
// BedrockGunModel part by part.
package com.tacz.guns.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.resource.GunDisplayInstance;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a gun stack from its display's bedrock model: both entry points push a pose offset, share
 * renderGun and pop, and a stack with no display, model or texture draws nothing.
 */
public class GunItemRendererWrapper extends BlockEntityWithoutLevelRenderer {
    public GunItemRendererWrapper(BlockEntityRenderDispatcher dispatcher, EntityModelSet models) {
        super(dispatcher, models);
    }

    /** The held gun in camera space: right of centre, below the eye, in front, barrel (-z) ahead. */
    public void renderFirstPerson(LocalPlayer player, ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
            MultiBufferSource buffer, int light, float partialTick) {
        poseStack.m_85836_();
        poseStack.m_252880_(0.3F, -0.35F, -0.7F);
        renderGun(stack, context, poseStack, buffer, light, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }

    /** renderByItem: the gun centred in the item's unit cube. */
    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffer,
            int light, int overlay) {
        poseStack.m_85836_();
        poseStack.m_252880_(0.5F, 0.5F, 0.5F);
        renderGun(stack, context, poseStack, buffer, light, overlay);
        poseStack.m_85849_();
    }

    private static void renderGun(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
            MultiBufferSource buffer, int light, int overlay) {
        GunDisplayInstance display = TimelessAPI.getGunDisplay(stack).orElse(null);
        BedrockGunModel model = display == null ? null : display.getGunModel();
        if (model == null || display.getModelTexture() == null) {
            return;
        }
        ResourceLocation texture = display.getModelTexture();
        RenderType type = RenderType.m_110452_(new ResourceLocation(texture.m_135827_(), "textures/" + texture.m_135815_() + ".png"));
        model.render(poseStack, context, buffer.m_6299_(type), light, overlay);
    }
}
