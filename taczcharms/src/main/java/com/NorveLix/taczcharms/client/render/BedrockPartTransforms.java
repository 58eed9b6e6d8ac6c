/*
 * Composes bedrock part transforms into JOML matrices and applies them to points and directions. A
 * part's local transform is its offset, then its position divided by 16, then rotations about Z, Y
 * and X, then its extra quaternion, then scale. buildTransform recurses up getParent links so
 * ancestor transforms apply before the part's own, giving part-to-root matrices. Point helpers use
 * w = 1 so translation applies, direction helpers use w = 0 so it does not, and the pixel variants
 * first scale the input by 1/16.
 */
package com.NorveLix.taczcharms.client.render;

import com.tacz.guns.client.model.bedrock.BedrockPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class BedrockPartTransforms {
    private BedrockPartTransforms() {
    }

    /**
     * A null part gives the zero vector; otherwise the result is where the part's local origin
     * lands in root space.
     */
    static Vector3f pivotOffset(BedrockPart part) {
        if (part == null) {
            return new Vector3f();
        }
        Matrix4f matrix = new Matrix4f();
        buildTransform(part, matrix);
        Vector4f origin = new Vector4f(0.0f, 0.0f, 0.0f, 1.0f);
        matrix.transform(origin);
        return new Vector3f(origin.x, origin.y, origin.z);
    }

    static Matrix4f localToRoot(BedrockPart part) {
        Matrix4f matrix = new Matrix4f();
        if (part != null) {
            buildTransform(part, matrix);
        }
        return matrix;
    }

    /**
     * A null part or a root part with no parent gives the identity matrix.
     */
    static Matrix4f parentToRoot(BedrockPart part) {
        Matrix4f matrix = new Matrix4f();
        if (part != null && part.getParent() != null) {
            buildTransform(part.getParent(), matrix);
        }
        return matrix;
    }

    static Vector3f transformPosition(Matrix4f matrix, Vector3f position) {
        // With w = 1 translation takes effect; the result reads x, y and z directly and does not
        // divide by w.
        Vector4f value = new Vector4f(position.x, position.y, position.z, 1.0f);
        matrix.transform(value);
        return new Vector3f(value.x, value.y, value.z);
    }

    static Vector3f transformPixelPosition(Matrix4f matrix, Vector3f position) {
        return transformPosition(matrix, new Vector3f(position).mul(0.0625f));
    }

    static Vector3f transformDirection(Matrix4f matrix, Vector3f direction) {
        // With w = 0 translation drops out: a pure translation by (1, 2, 3) leaves the direction
        // (0, 1, 0) unchanged.
        Vector4f value = new Vector4f(direction.x, direction.y, direction.z, 0.0f);
        matrix.transform(value);
        return new Vector3f(value.x, value.y, value.z);
    }

    static Vector3f transformPixelDirection(Matrix4f matrix, Vector3f direction) {
        return transformDirection(matrix, new Vector3f(direction).mul(0.0625f));
    }

    private static void buildTransform(BedrockPart part, Matrix4f matrix) {
        // Recursing to the root first means ancestor transforms are multiplied in before this
        // part's own, since each JOML call post-multiplies the matrix.
        if (part.getParent() != null) {
            buildTransform(part.getParent(), matrix);
        }
        applyLocalTransform(matrix, part);
    }

    static void applyLocalTransform(Matrix4f matrix, BedrockPart part) {
        // The offset is used as given, while the part's x, y and z position is in pixel units and
        // is divided by 16.
        matrix.translate(part.offsetX, part.offsetY, part.offsetZ);
        matrix.translate(part.x / 16.0f, part.y / 16.0f, part.z / 16.0f);
        // Rotations are applied in Z, Y, X order; zero angles are skipped, which gives the same
        // matrix as rotating by zero.
        if (part.zRot != 0.0f) {
            matrix.rotateZ(part.zRot);
        }
        if (part.yRot != 0.0f) {
            matrix.rotateY(part.yRot);
        }
        if (part.xRot != 0.0f) {
            matrix.rotateX(part.xRot);
        }
        // The extra quaternion always applies after the three axis rotations and before scale.
        matrix.rotate(part.additionalQuaternion);
        matrix.scale(part.xScale, part.yScale, part.zScale);
    }
}
