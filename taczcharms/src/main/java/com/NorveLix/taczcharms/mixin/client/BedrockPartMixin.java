/*
 * Reports each gun part to CharmRenderContext during that part's render, right after
 * translateAndRotateAndScale returns. The pose stack then already holds this part's own transform
 * on top of its parents'. The whole-model hook in BedrockGunModelMixin runs at the head of the
 * model render, so the context sees the model first and then its parts as they are drawn.
 */
package com.NorveLix.taczcharms.mixin.client;

import com.NorveLix.taczcharms.client.render.CharmRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import net.minecraft.world.item.ItemDisplayContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each rendered gun part to the charm context once its own transform is on the stack.
 */
@Mixin(value = BedrockPart.class, remap = false)
public class BedrockPartMixin {
    /**
     * Shift AFTER places the callback just past the transform call. Injecting before it would hand
     * over the parent's pose instead of this part's.
     */
    @Inject(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/tacz/guns/client/model/bedrock/BedrockPart;translateAndRotateAndScale(Lcom/mojang/blaze3d/vertex/PoseStack;)V",
                    shift = At.Shift.AFTER
            )
    )
    private void taczCharms$captureTransformedPart(
            PoseStack poseStack,
            ItemDisplayContext context,
            VertexConsumer consumer,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha,
            CallbackInfo ci
    ) {
        // The cast goes through Object because this class does not extend BedrockPart at compile
        // time.
        CharmRenderContext.captureTransformedPart((BedrockPart) (Object) this, poseStack);
    }
}
