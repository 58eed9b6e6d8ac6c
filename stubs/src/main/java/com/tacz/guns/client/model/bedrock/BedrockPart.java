// Stand-in for the gun mod's BedrockPart: a bone of a bedrock model with its cubes and children.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;

import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Quaternionf;

public class BedrockPart {
    public final String name;
    public final ObjectList<BedrockCube> cubes = new ObjectArrayList<>();
    public final ObjectList<BedrockPart> children = new ObjectArrayList<>();
    /** Pivot in pixels, relative to the parent's pivot. */
    public float x, y, z;
    /** Rotation in radians, applied Z, then Y, then X. */
    public float xRot, yRot, zRot;
    /** Offset in model units (16 pixels), applied before the pivot. */
    public float offsetX, offsetY, offsetZ;
    public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;
    public final Quaternionf additionalQuaternion = new Quaternionf();
    public boolean visible = true;
    private BedrockPart parent;

    public BedrockPart(String name) {
        this.name = name;
    }

    public BedrockPart getParent() {
        return parent;
    }

    public void addChild(BedrockPart child) {
        child.parent = this;
        children.add(child);
    }

    /** Offset, pivot, rotations Z, Y, X (zero angles skipped), the extra quaternion, then scale. */
    public void translateAndRotateAndScale(PoseStack poseStack) {
        poseStack.m_252880_(offsetX, offsetY, offsetZ);
        poseStack.m_252880_(x / 16.0F, y / 16.0F, z / 16.0F);
        if (zRot != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZ(zRot));
        }
        if (yRot != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationY(yRot));
        }
        if (xRot != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationX(xRot));
        }
        poseStack.m_252781_(additionalQuaternion);
        poseStack.m_85841_(xScale, yScale, zScale);
    }

    /** Draws this part's cubes and then its children's, each through the part's pose; nothing when not visible. */
    public void render(PoseStack poseStack, ItemDisplayContext context, VertexConsumer consumer, int light, int overlay,
            float red, float green, float blue, float alpha) {
        if (!visible) {
            return;
        }
        poseStack.m_85836_();
        translateAndRotateAndScale(poseStack);
        for (BedrockCube cube : cubes) {
            cube.compile(poseStack.m_85850_(), consumer, light, overlay, red, green, blue, alpha);
        }
        for (BedrockPart child : children) {
            child.render(poseStack, context, consumer, light, overlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }
}
