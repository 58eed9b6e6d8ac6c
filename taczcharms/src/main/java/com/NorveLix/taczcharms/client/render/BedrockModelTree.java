/*
 * Walks a model's rendered part hierarchy without a PoseStack. Each part's local transform is
 * composed onto a copy of its parent's matrix, starting from identity, so visitors receive
 * part-to-root matrices. One walk visits every part, and another visits only the subtrees under
 * named parts. The pivot lookup reuses the full walk to find where a named part's origin lands in
 * root space.
 */
package com.NorveLix.taczcharms.client.render;

import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class BedrockModelTree {
    private BedrockModelTree() {
    }

    static void visit(BedrockModel model, Visitor visitor) {
        if (model == null || visitor == null) {
            return;
        }
        Matrix4f identity = new Matrix4f();
        for (BedrockPart root : model.getShouldRender()) {
            visitPart(root, identity, visitor);
        }
    }

    /**
     * Names are copied into a HashSet for constant-time lookup; a null or empty name collection
     * visits nothing.
     */
    static void visitSelectedSubtrees(BedrockModel model, Collection<String> selectedNames, Visitor visitor) {
        if (model == null || selectedNames == null || selectedNames.isEmpty() || visitor == null) {
            return;
        }
        Set<String> selected = new HashSet<>(selectedNames);
        Matrix4f identity = new Matrix4f();
        for (BedrockPart root : model.getShouldRender()) {
            visitSelectedPart(root, identity, selected, false, visitor);
        }
    }

    /**
     * Returns the first match in depth-first order starting from the model's render roots.
     * BedrockPartTransforms.pivotOffset, by contrast, follows getParent links from a single part.
     */
    static Optional<Vector3f> pivotOffset(BedrockModel model, String partName) {
        if (model == null || partName == null || partName.isBlank()) {
            return Optional.empty();
        }
        PivotSearch search = new PivotSearch(partName);
        visit(model, search);
        return search.result();
    }

    private static void visitPart(BedrockPart part, Matrix4f parentTransform, Visitor visitor) {
        if (part == null) {
            return;
        }
        // Copying the parent's matrix lets each sibling start from the same parent transform;
        // mutating it in place would carry one child's transform into the next sibling.
        Matrix4f partTransform = new Matrix4f(parentTransform);
        BedrockPartTransforms.applyLocalTransform(partTransform, part);
        visitor.visit(part, partTransform);
        for (BedrockPart child : part.children) {
            visitPart(child, partTransform, visitor);
        }
    }

    // Once a part is selected by name, its whole subtree is visited as well.
    private static void visitSelectedPart(
        BedrockPart part,
        Matrix4f parentTransform,
        Set<String> selectedNames,
        boolean inherited,
        Visitor visitor
    ) {
        if (part == null) {
            return;
        }
        // The transform is built even for unselected parts, because selected descendants need the
        // full accumulated matrix.
        Matrix4f partTransform = new Matrix4f(parentTransform);
        BedrockPartTransforms.applyLocalTransform(partTransform, part);
        // && binds tighter than ||, so an inherited selection holds whatever the part's name is.
        // For example, selecting "arm" also visits its child "hand" even when "hand" is not
        // listed.
        boolean selected = inherited || part.name != null && selectedNames.contains(part.name);
        if (selected) {
            visitor.visit(part, partTransform);
        }
        for (BedrockPart child : part.children) {
            visitSelectedPart(child, partTransform, selectedNames, selected, visitor);
        }
    }

    interface Visitor {
        void visit(BedrockPart part, Matrix4f transform);
    }

    private static final class PivotSearch implements Visitor {
        private final String partName;
        private Vector3f result;

        private PivotSearch(String partName) {
            this.partName = partName;
        }

        @Override
        public void visit(BedrockPart part, Matrix4f partToRoot) {
            // Only the first part with the name is kept; later parts with the same name are
            // ignored.
            if (result == null && partName.equals(part.name)) {
                // Transforming the local origin gives the part's pivot in root space.
                result = BedrockPartTransforms.transformPosition(partToRoot, new Vector3f());
            }
        }

        private Optional<Vector3f> result() {
            // Returns a copy, so callers cannot change the stored result.
            return result == null ? Optional.empty() : Optional.of(new Vector3f(result));
        }
    }
}
