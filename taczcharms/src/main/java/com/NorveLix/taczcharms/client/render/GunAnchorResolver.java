/*
 * Turns a charm's stored attachment data into root-space vectors for a gun model. resolve finds
 * the named bone with a depth-first search, then maps the hit point, normal and offset through
 * that bone's local-to-root transform using BedrockPartTransforms. A missing bone or a near-zero
 * normal gives an empty Optional.
 */
package com.NorveLix.taczcharms.client.render;

import com.NorveLix.taczcharms.charm.GunCharmData;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.Optional;

import org.joml.Vector3f;

final class GunAnchorResolver {
    private GunAnchorResolver() {}

    static Optional<ResolvedAnchor> resolve(BedrockPart root, GunCharmData data) {
        BedrockPart part = findPart(root, data.boneName());
        if (part == null) {
            return Optional.empty();
        }
        Vector3f anchor = BedrockPartTransforms.transformPixelPosition(BedrockPartTransforms.localToRoot(part), data.localHit());
        Vector3f normal = BedrockPartTransforms.transformDirection(BedrockPartTransforms.localToRoot(part), data.localNormal());
        // A squared length under 1.0E-8 is a length under 1.0E-4, too short to normalize into a
        // usable direction, so the anchor is rejected.
        if (normal.lengthSquared() < 1.0E-8F) {
            return Optional.empty();
        }
        Vector3f offset = BedrockPartTransforms.transformPixelDirection(BedrockPartTransforms.localToRoot(part), data.localOffset());
        return Optional.of(new ResolvedAnchor(anchor, normal.normalize(), offset));
    }

    /**
     * Pre-order depth-first search, so when several bones share the name, the first one met in
     * child order wins; a null root ends that branch.
     */
    private static BedrockPart findPart(BedrockPart root, String boneName) {
        if (root == null) {
            return null;
        }
        if (boneName.equals(root.name)) {
            return root;
        }
        for (BedrockPart child : root.children) {
            BedrockPart found = findPart(child, boneName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public record ResolvedAnchor(Vector3f anchor, Vector3f normal, Vector3f offset) {
        /**
         * Copies each vector so later changes to the caller's vectors do not alter the record.
         */
        public ResolvedAnchor {
            anchor = new Vector3f(anchor);
            normal = new Vector3f(normal);
            offset = new Vector3f(offset);
        }
    }
}
