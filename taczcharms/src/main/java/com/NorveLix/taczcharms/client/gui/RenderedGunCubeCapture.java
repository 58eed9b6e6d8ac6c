/*
 * For a bone part being drawn, records where each of its cubes lands on screen so anchors can be
 * picked. This runs only while the current CharmRenderContext frame allows capture and
 * CharmAnchorSelection wants the frame's gun. Each part is mapped to an owner bone through
 * BedrockPartSpace. Every box-type cube is then passed to CharmAnchorSelection with the current
 * pose matrix, the frame's projection snapshot, the buffer and GUI sizes, and the part-to-owner
 * transform.
 */
package com.NorveLix.taczcharms.client.gui;

import com.NorveLix.taczcharms.charm.CharmAnchorRules;
import com.NorveLix.taczcharms.client.render.CharmRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.bedrock.BedrockCube;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import it.unimi.dsi.fastutil.objects.ObjectList;

import org.joml.Matrix4f;

public final class RenderedGunCubeCapture {
    private RenderedGunCubeCapture() {}

    public static void capture(BedrockPart part, PoseStack poseStack) {
        CharmRenderContext.Frame frame = CharmRenderContext.current();
        // There are three gates: a current frame exists, the frame permits capture, and the
        // selection accepts the frame's gun stack.
        if (frame == null || !frame.canCaptureAnchors() || !CharmAnchorSelection.shouldCapture(frame.gunStack())) {
            return;
        }
        BedrockPart owner = BedrockPartSpace.owner(part);
        // Parts whose owner is missing, unnamed or ignored by CharmAnchorRules are skipped before
        // anything is recorded.
        if (owner == null || owner.name == null || CharmAnchorRules.isIgnoredBone(owner.name)) {
            return;
        }
        ObjectList<BedrockCube> cubes = part.cubes;
        // The count is the raw cube list size, so it includes cubes that box() later rejects.
        CharmAnchorSelection.recordRenderedPart(part.name, cubes.size());
        int framebufferWidth = frame.framebufferWidth();
        int framebufferHeight = frame.framebufferHeight();
        int guiWidth = frame.guiWidth();
        int guiHeight = frame.guiHeight();
        Matrix4f projection = frame.projectionSnapshot();
        Matrix4f localToOwner = BedrockPartSpace.localToOwner(part, owner);
        for (int i = 0; i < cubes.size(); i++) {
            GunCubePicker.Box box = box(cubes.get(i));
            if (box == null) {
                continue;
            }
            // Cubes of a descendant part get index -1 because their positions don't index the
            // owner's cube list; only the owner's own cubes keep i.
            int cubeIndex = part == owner ? i : -1;
            CharmAnchorSelection.captureRenderedCube(owner.name, cubeIndex, box,
                    poseStack.m_85850_().m_252922_(), projection, framebufferWidth, framebufferHeight,
                    guiWidth, guiHeight, localToOwner);
        }
    }

    /**
     * Returns null for any cube that is neither a BedrockCubeBox nor a BedrockCubePerFace; the
     * loop skips those.
     */
    private static GunCubePicker.Box box(BedrockCube cube) {
        if (cube instanceof BedrockCubeBox box) {
            return new GunCubePicker.Box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        }
        if (cube instanceof BedrockCubePerFace perFace) {
            return new GunCubePicker.Box(perFace.minX, perFace.minY, perFace.minZ, perFace.maxX, perFace.maxY, perFace.maxZ);
        }
        return null;
    }
}
