/*
 * Computes where geometry of a TaCZ Bedrock model part lies in the space of its nearest named
 * ancestor. owner finds that ancestor. localToOwner composes each part's transform from the owner
 * down to the part. The resulting matrix maps points and directions through transformPosition and
 * transformDirection.
 */
package com.NorveLix.taczcharms.client.gui;

import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class BedrockPartSpace {
    private BedrockPartSpace() {
    }

    /**
     * Returns the part itself if it is named, or null when neither it nor any ancestor has a name.
     */
    static BedrockPart owner(BedrockPart part) {
        BedrockPart current = part;
        while (current != null && current.name == null) {
            current = current.getParent();
        }
        return current;
    }

    /**
     * Yields identity when the owner is not an ancestor of the part, or when either argument is
     * null.
     */
    static Matrix4f localToOwner(BedrockPart part, BedrockPart owner) {
        Matrix4f matrix = new Matrix4f();
        if (part == null || owner == null || part == owner) {
            return matrix;
        }

        List<BedrockPart> chain = new ArrayList<>();
        BedrockPart current = part;
        while (current != null && current != owner) {
            chain.add(current);
            current = current.getParent();
        }
        if (current != owner) {
            return matrix;
        }
        // The chain runs from the part upward, so it is applied in reverse, outermost first. For
        // part → A → owner, the chain is [part, A], and A's transform is applied before part's.
        for (int i = chain.size() - 1; i >= 0; i--) {
            applyPartTransform(matrix, chain.get(i));
        }
        return matrix;
    }

    static Vector3f transformPosition(Matrix4f matrix, Vector3f position) {
        // w = 1 lets the matrix's translation apply to the point.
        Vector4f transformed = new Vector4f(position.x, position.y, position.z, 1.0F);
        matrix.transform(transformed);
        return new Vector3f(transformed.x, transformed.y, transformed.z);
    }

    static Vector3f transformDirection(Matrix4f matrix, Vector3f direction) {
        // w = 0 drops translation, so only rotation and scale affect a direction.
        Vector4f transformed = new Vector4f(direction.x, direction.y, direction.z, 0.0F);
        matrix.transform(transformed);
        Vector3f result = new Vector3f(transformed.x, transformed.y, transformed.z);
        // Near-zero results are left unnormalized, which avoids dividing by a length close to
        // zero.
        if (result.lengthSquared() > 1.0e-6F) {
            result.normalize();
        }
        return result;
    }

    /**
     * Order matters: offset, then the pivot divided by 16, then rotations about Z, then Y, then X,
     * then the extra quaternion, then scale.
     */
    private static void applyPartTransform(Matrix4f matrix, BedrockPart part) {
        matrix.translate(part.offsetX, part.offsetY, part.offsetZ);
        matrix.translate(part.x / 16.0F, part.y / 16.0F, part.z / 16.0F);
        if (part.zRot != 0.0F) {
            matrix.rotateZ(part.zRot);
        }
        if (part.yRot != 0.0F) {
            matrix.rotateY(part.yRot);
        }
        if (part.xRot != 0.0F) {
            matrix.rotateX(part.xRot);
        }
        matrix.rotate(part.additionalQuaternion);
        matrix.scale(part.xScale, part.yScale, part.zScale);
    }
}
