/*
 * Bakes chosen parts of a bedrock gun model into one flat float array of vertices in root space,
 * so that drawing it later needs no walk of the part tree. of selects parts by name through
 * BedrockModelTree, and ofParts takes parts and walks their children itself. Both feed bakeCube,
 * which turns each cube's polygons into root-space vertices while BakeStats counts cubes with and
 * without geometry. The constructor removes quads that repeat the same four corners and then packs
 * the rest eight floats per vertex. render applies a pose to each vertex, while emitUntransformed
 * sends the baked values as they are.
 */
package com.NorveLix.taczcharms.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockCube;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.model.bedrock.BedrockPolygon;
import com.tacz.guns.client.model.bedrock.BedrockVertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Immutable interleaved vertex snapshot of selected gun-model parts.
 *
 * <p>Vertices are converted from pixels to model units and transformed into root space once
 * while baking. Per-frame rendering only applies the caller's pose to the packed vertices and
 * submits them sequentially to one consumer.</p>
 */
public final class CharmBakedMesh {
    private static final float PIXEL_TO_MODEL = 0.0625f;
    /**
     * Shared result whenever nothing is baked; it reports complete as true.
     */
    private static final CharmBakedMesh EMPTY = new CharmBakedMesh(List.of(), true);
    /**
     * Per-vertex layout in the packed array: x, y, z, u, v, nx, ny, nz.
     */
    private static final int STRIDE = 8;
    /**
     * Culling treats each consecutive run of four vertices as one quad.
     */
    private static final int FACE_VERTEX_COUNT = 4;
    /**
     * Positions are rounded to 1/10000 of a model unit for face keys: 0.12344 and 0.12336 both
     * become 1234.
     */
    private static final float FACE_KEY_SCALE = 10_000.0f;

    private final float[] vertices;
    private final boolean complete;

    /**
     * Culling runs before packing; the Vertex list is used only here.
     */
    private CharmBakedMesh(List<Vertex> vertices, boolean complete) {
        this.vertices = pack(cullInternalQuadFaces(vertices));
        this.complete = complete;
    }

    /**
     * Captures the named parts' subtrees with their local-to-root transforms.
     */
    static CharmBakedMesh of(BedrockModel model, Collection<String> partNames) {
        if (model == null || partNames == null || partNames.isEmpty()) return EMPTY;
        List<Vertex> vertices = new ArrayList<>();
        BakeStats stats = new BakeStats();
        // Each part the visitor reports is baked with the part-to-root matrix it supplies;
        // bakePart itself does not descend into children.
        BedrockModelTree.visitSelectedSubtrees(model, partNames,
                (part, partToRoot) -> bakePart(part, partToRoot, vertices, stats));
        return vertices.isEmpty() ? EMPTY : new CharmBakedMesh(vertices, stats.complete());
    }

    /**
     * Captures the given parts and their descendants.
     */
    static CharmBakedMesh ofParts(Collection<BedrockPart> parts) {
        if (parts == null || parts.isEmpty()) return EMPTY;
        List<Vertex> vertices = new ArrayList<>();
        BakeStats stats = new BakeStats();
        for (BedrockPart part : parts) {
            // bakePart and bakeChildren each get their own localToRoot result, so the copies
            // bakeChildren makes for children start from an unshared matrix.
            bakePart(part, BedrockPartTransforms.localToRoot(part), vertices, stats);
            bakeChildren(part, BedrockPartTransforms.localToRoot(part), vertices, stats);
        }
        return vertices.isEmpty() ? EMPTY : new CharmBakedMesh(vertices, stats.complete());
    }

    public boolean isEmpty() {
        return vertices.length == 0;
    }

    /** Whether every visited cube produced baked polygons. */
    boolean complete() {
        return complete;
    }

    public int vertexCount() {
        return vertices.length / STRIDE;
    }

    /**
     * Emits the snapshot transformed by the position and normal matrices of {@code pose}.
     */
    void render(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                float red, float green, float blue, float alpha) {
        if (pose == null || consumer == null || vertices.length == 0) return;
        Matrix4f poseMatrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();
        // The matrix entries are read into locals once so the vertex loop makes no per-vertex
        // calls. JOML's mCR is column C, row R, so the position uses the full affine form with
        // translation m3x, while normals use only the 3x3.
        float m00 = poseMatrix.m00(), m01 = poseMatrix.m01(), m02 = poseMatrix.m02();
        float m10 = poseMatrix.m10(), m11 = poseMatrix.m11(), m12 = poseMatrix.m12();
        float m20 = poseMatrix.m20(), m21 = poseMatrix.m21(), m22 = poseMatrix.m22();
        float m30 = poseMatrix.m30(), m31 = poseMatrix.m31(), m32 = poseMatrix.m32();
        float n00 = normalMatrix.m00(), n01 = normalMatrix.m01(), n02 = normalMatrix.m02();
        float n10 = normalMatrix.m10(), n11 = normalMatrix.m11(), n12 = normalMatrix.m12();
        float n20 = normalMatrix.m20(), n21 = normalMatrix.m21(), n22 = normalMatrix.m22();
        for (int i = 0; i < vertices.length; i += STRIDE) {
            float x = vertices[i];
            float y = vertices[i + 1];
            float z = vertices[i + 2];
            float nx = vertices[i + 5];
            float ny = vertices[i + 6];
            float nz = vertices[i + 7];
            float tx = m00 * x + m10 * y + m20 * z + m30;
            float ty = m01 * x + m11 * y + m21 * z + m31;
            float tz = m02 * x + m12 * y + m22 * z + m32;
            float tnx = n00 * nx + n10 * ny + n20 * nz;
            float tny = n01 * nx + n11 * ny + n21 * nz;
            float tnz = n02 * nx + n12 * ny + n22 * nz;
            // Color comes from the arguments, UV from slots 3 and 4 of the packed array, and
            // overlay, light and the transformed normal follow in the consumer's argument order.
            consumer.m_5954_(tx, ty, tz, red, green, blue, alpha,
                    vertices[i + 3], vertices[i + 4], overlay, light, tnx, tny, tnz);
        }
    }

    /**
     * Emits model-space vertices when the caller already supplies the root and world transforms.
     */
    public void emitUntransformed(VertexConsumer consumer, int light, int overlay,
                                  float red, float green, float blue, float alpha) {
        if (consumer == null || vertices.length == 0) return;
        for (int i = 0; i < vertices.length; i += STRIDE) {
            consumer.m_5954_(vertices[i], vertices[i + 1], vertices[i + 2], red, green, blue, alpha,
                    vertices[i + 3], vertices[i + 4], overlay, light,
                    vertices[i + 5], vertices[i + 6], vertices[i + 7]);
        }
    }

    private static void bakePart(BedrockPart part, Matrix4f partToRoot, List<Vertex> vertices,
                                 BakeStats stats) {
        // An invisible part contributes no cubes of its own, yet bakeChildren still walks its
        // children and bakes each visible child.
        if (part == null || partToRoot == null || vertices == null || !part.visible) return;
        for (BedrockCube cube : part.cubes) bakeCube(cube, partToRoot, vertices, stats);
    }

    private static void bakeChildren(BedrockPart part, Matrix4f partToRoot, List<Vertex> vertices,
                                     BakeStats stats) {
        if (part == null || partToRoot == null || vertices == null) return;
        for (BedrockPart child : part.children) {
            // Each child gets a fresh copy, so siblings all start from the parent's transform.
            Matrix4f childToRoot = new Matrix4f(partToRoot);
            BedrockPartTransforms.applyLocalTransform(childToRoot, child);
            bakePart(child, childToRoot, vertices, stats);
            bakeChildren(child, childToRoot, vertices, stats);
        }
    }

    private static void bakeCube(BedrockCube cube, Matrix4f partToRoot, List<Vertex> vertices,
                                 BakeStats stats) {
        // Every visited cube is counted, but only cubes that yield polygons count as baked;
        // complete() compares the two.
        if (stats != null) stats.cubes++;
        BedrockPolygon[] polygons = BedrockCubeGeometry.polygons(cube);
        if (polygons == null || polygons.length == 0) return;
        if (stats != null) stats.bakedCubes++;
        // Normals take only the 3x3 part of partToRoot, with no translation, and are not
        // renormalized.
        Matrix3f normalTransform = new Matrix3f(partToRoot);
        for (BedrockPolygon polygon : polygons) {
            if (polygon == null || polygon.vertices == null || polygon.normal == null) continue;
            Vector3f normal = new Vector3f(polygon.normal).mul(normalTransform);
            for (BedrockVertex vertex : polygon.vertices) {
                if (vertex == null || vertex.pos == null) continue;
                // Positions are scaled from pixels to model units (x 1/16) before the part-to-root
                // transform is applied.
                Vector3f position = BedrockPartTransforms.transformPosition(partToRoot,
                        new Vector3f(vertex.pos).mul(PIXEL_TO_MODEL));
                vertices.add(new Vertex(position.x, position.y, position.z,
                        vertex.u, vertex.v, normal.x, normal.y, normal.z));
            }
        }
    }

    private record Vertex(float x, float y, float z, float u, float v,
                          float nx, float ny, float nz) {
    }

    /**
     * Copies the records into the stride-8 layout, in list order.
     */
    private static float[] pack(List<Vertex> vertices) {
        if (vertices == null || vertices.isEmpty()) return new float[0];
        float[] packed = new float[vertices.size() * STRIDE];
        int index = 0;
        for (Vertex vertex : vertices) {
            packed[index++] = vertex.x();
            packed[index++] = vertex.y();
            packed[index++] = vertex.z();
            packed[index++] = vertex.u();
            packed[index++] = vertex.v();
            packed[index++] = vertex.nx();
            packed[index++] = vertex.ny();
            packed[index++] = vertex.nz();
        }
        return packed;
    }

    /**
     * Removes quads that share the same corner positions: a pair with opposite normals is dropped
     * entirely, and of quads with matching normals only the first is kept.
     */
    private static List<Vertex> cullInternalQuadFaces(List<Vertex> vertices) {
        // If the count is not a whole number of quads, culling is skipped and the list is returned
        // unchanged; null becomes an empty list.
        if (vertices == null || vertices.size() < FACE_VERTEX_COUNT
                || vertices.size() % FACE_VERTEX_COUNT != 0) return vertices == null ? List.of() : vertices;
        int faceCount = vertices.size() / FACE_VERTEX_COUNT;
        boolean[] culled = new boolean[faceCount];
        // Groups faces by their set of corners, so only faces with the same four corners are
        // compared.
        Map<String, List<Integer>> facesByPosition = new HashMap<>();
        for (int face = 0; face < faceCount; face++) {
            facesByPosition.computeIfAbsent(facePositionKey(vertices, face), ignored -> new ArrayList<>()).add(face);
        }
        for (List<Integer> faces : facesByPosition.values()) {
            for (int i = 0; i < faces.size(); i++) {
                int a = faces.get(i);
                if (culled[a]) continue;
                for (int j = i + 1; j < faces.size(); j++) {
                    int b = faces.get(j);
                    if (culled[b]) continue;
                    float dot = normalDot(vertices, a, b);
                    // Back-to-back faces, such as the shared wall of two touching cubes with
                    // normals (1,0,0) and (-1,0,0) and a dot of -1, are both removed. The inner
                    // loop stops because face a is gone.
                    if (dot < -0.86f) {
                        culled[a] = true;
                        culled[b] = true;
                        break;
                    }
                    // Near-identical duplicates keep only the first face listed in the group.
                    if (dot > 0.98f) culled[b] = true;
                }
            }
        }
        List<Vertex> visible = new ArrayList<>(vertices.size());
        for (int face = 0; face < faceCount; face++) {
            if (culled[face]) continue;
            int start = face * FACE_VERTEX_COUNT;
            for (int i = 0; i < FACE_VERTEX_COUNT; i++) visible.add(vertices.get(start + i));
        }
        return visible;
    }

    /**
     * Each corner is rounded and the low 21 bits of each axis are packed into one long; negative
     * values keep their low two's-complement bits. The four longs are sorted, so the corner order
     * of the quad does not change the key.
     */
    private static String facePositionKey(List<Vertex> vertices, int face) {
        int start = face * FACE_VERTEX_COUNT;
        long[] keys = new long[FACE_VERTEX_COUNT];
        for (int i = 0; i < FACE_VERTEX_COUNT; i++) {
            Vertex vertex = vertices.get(start + i);
            int x = Math.round(vertex.x() * FACE_KEY_SCALE);
            int y = Math.round(vertex.y() * FACE_KEY_SCALE);
            int z = Math.round(vertex.z() * FACE_KEY_SCALE);
            keys[i] = ((long) (x & 0x1f_ffff) << 42)
                    | ((long) (y & 0x1f_ffff) << 21)
                    | (long) (z & 0x1f_ffff);
        }
        Arrays.sort(keys);
        return keys[0] + "|" + keys[1] + "|" + keys[2] + "|" + keys[3];
    }

    /**
     * Uses each face's first vertex, since bakeCube gives every vertex of a polygon the same
     * normal.
     */
    private static float normalDot(List<Vertex> vertices, int faceA, int faceB) {
        Vertex a = vertices.get(faceA * FACE_VERTEX_COUNT);
        Vertex b = vertices.get(faceB * FACE_VERTEX_COUNT);
        return a.nx() * b.nx() + a.ny() * b.ny() + a.nz() * b.nz();
    }

    /**
     * Per-bake counters shared by every bakeCube call of one of/ofParts run.
     */
    private static final class BakeStats {
        private int cubes;
        private int bakedCubes;

        private boolean complete() {
            return cubes == bakedCubes;
        }
    }
}
