/*
 * Draws charm items by reading the charm id stored on the stack and handing drawing to
 * CharmRenderer.renderItem with the same display context, pose stack, buffers, light and overlay.
 * A single shared instance is built from two objects taken from the Minecraft client.
 */
package com.NorveLix.taczcharms.client.render;

import com.NorveLix.taczcharms.charm.CharmItemData;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class CharmItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Created once when the class is initialized; the private constructor leaves this as the only
     * instance.
     */
    public static final CharmItemRenderer INSTANCE = new CharmItemRenderer(
        Minecraft.m_91087_().m_167982_(),
        Minecraft.m_91087_().m_167973_()
    );

    private CharmItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet models) {
        super(dispatcher, models);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
        // A stack with no charm id draws nothing.
        CharmItemData.getCharmId(stack).ifPresent(charmId -> CharmRenderer.renderItem(charmId, context, poseStack, buffer, light, overlay));
    }
}
