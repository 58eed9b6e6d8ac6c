/*
 * Hooks the start of the gun model's render, so CharmRenderContext receives the whole model and
 * the caller's pose stack before any part is drawn. The part hook in BedrockPartMixin fires later,
 * once per part, during the same render.
 */
package com.NorveLix.taczcharms.mixin.client;

import com.NorveLix.taczcharms.client.render.CharmRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.BedrockGunModel;

import net.minecraft.world.item.ItemDisplayContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the charm context walk the whole gun model before TACZ draws it.
 */
@Mixin(value = BedrockGunModel.class, remap = false)
public class BedrockGunModelMixin {
    @Inject(method = "render", at = @At("HEAD"))
    private void taczCharms$captureGunModel(
            PoseStack poseStack,
            ItemDisplayContext context,
            VertexConsumer consumer,
            int light,
            int overlay,
            CallbackInfo ci
    ) {
        // The cast through Object is needed because this mixin class does not extend
        // BedrockGunModel at compile time; at run time this is the gun model instance.
        CharmRenderContext.captureGunModel((BedrockGunModel) (Object) this, poseStack);
    }
}
