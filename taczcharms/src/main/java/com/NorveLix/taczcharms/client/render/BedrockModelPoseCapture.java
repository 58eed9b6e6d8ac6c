/*
 * Walks a model's rendered root parts depth-first on a PoseStack, applying each visible part's
 * transform and passing the resulting pose to the visitor. It returns how many parts were visited.
 */
package com.NorveLix.taczcharms.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

final class BedrockModelPoseCapture {
    private BedrockModelPoseCapture() {
    }

    static int visit(BedrockModel model, PoseStack poseStack, Visitor visitor) {
        if (model == null || poseStack == null || visitor == null) {
            return 0;
        }
        int visited = 0;
        for (BedrockPart root : model.getShouldRender()) {
            visited += visitPart(root, poseStack, visitor);
        }
        return visited;
    }

    private static int visitPart(BedrockPart part, PoseStack poseStack, Visitor visitor) {
        // An invisible part is skipped together with its whole subtree and counts as zero.
        if (part == null || !part.visible) {
            return 0;
        }
        poseStack.m_85836_();
        try {
            part.translateAndRotateAndScale(poseStack);
            visitor.visit(part, poseStack.m_85850_());
            int visited = 1;
            for (BedrockPart child : part.children) {
                visited += visitPart(child, poseStack, visitor);
            }
            return visited;
        } finally {
            // Running in finally means m_85849_ follows m_85836_ on every exit, even when the
            // visitor or a child throws, so the stack is left as the caller passed it.
            poseStack.m_85849_();
        }
    }

    interface Visitor {
        void visit(BedrockPart part, PoseStack.Pose pose);
    }
}
