// Stand-in for the gun mod's BedrockModel: the part tree built from a bedrock geometry file
// (format 1.12.0 and later), in pixel units.
package com.tacz.guns.client.model.bedrock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.resource.pojo.model.BedrockModelPOJO;
import com.tacz.guns.client.resource.pojo.model.BedrockVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemDisplayContext;

public class BedrockModel {
    private static final String[] FACES = {"north", "east", "south", "west", "up", "down"};
    private final Map<String, BedrockPart> nodes = new HashMap<>();
    private final List<BedrockPart> shouldRender = new ArrayList<>();

    public BedrockModel(BedrockModelPOJO pojo, BedrockVersion version) {
        // Unlike the mod, which also loads legacy geometry, this stub throws for anything but the
        // newer format.
        if (version != BedrockVersion.NEW || pojo.geometry == null || pojo.geometry.isEmpty()) {
            throw new IllegalArgumentException("Only geometry of format 1.12.0 and later is read, got " + pojo.formatVersion);
        }
        BedrockModelPOJO.Geometry geometry = pojo.geometry.get(0);
        float textureWidth = geometry.description == null ? 16 : geometry.description.textureWidth;
        float textureHeight = geometry.description == null ? 16 : geometry.description.textureHeight;
        List<BedrockModelPOJO.Bone> bones = geometry.bones == null ? List.of() : geometry.bones;
        Map<String, float[]> pivots = new HashMap<>();
        for (BedrockModelPOJO.Bone bone : bones) {
            BedrockPart part = new BedrockPart(bone.name);
            float[] pivot = triple(bone.pivot);
            float[] rotation = triple(bone.rotation);
            part.xRot = (float) Math.toRadians(rotation[0]);
            part.yRot = (float) Math.toRadians(rotation[1]);
            part.zRot = (float) Math.toRadians(rotation[2]);
            if (bone.cubes != null) {
                for (BedrockModelPOJO.Cube cube : bone.cubes) {
                    part.cubes.add(cube(cube, pivot, textureWidth, textureHeight));
                }
            }
            nodes.put(bone.name, part);
            pivots.put(bone.name, pivot);
        }
        // Parents may come after their children in the file, so links are made once all parts exist.
        for (BedrockModelPOJO.Bone bone : bones) {
            BedrockPart part = nodes.get(bone.name);
            BedrockPart parent = bone.parent == null ? null : nodes.get(bone.parent);
            float[] pivot = pivots.get(bone.name);
            float[] parentPivot = parent == null ? new float[3] : pivots.get(bone.parent);
            part.x = pivot[0] - parentPivot[0];
            part.y = pivot[1] - parentPivot[1];
            part.z = pivot[2] - parentPivot[2];
            if (parent == null) {
                shouldRender.add(part);
            } else {
                parent.addChild(part);
            }
        }
    }

    /** The cube's corners relative to the bone pivot, grown by inflate on every side. */
    private static BedrockCube cube(BedrockModelPOJO.Cube cube, float[] pivot, float textureWidth, float textureHeight) {
        float[] origin = triple(cube.origin);
        float[] size = triple(cube.size);
        float[] min = new float[3];
        float[] max = new float[3];
        for (int i = 0; i < 3; i++) {
            min[i] = origin[i] - pivot[i] - cube.inflate;
            max[i] = origin[i] + size[i] - pivot[i] + cube.inflate;
        }
        JsonElement uv = cube.uv;
        if (uv != null && uv.isJsonObject()) {
            float[][] rects = new float[6][];
            for (int face = 0; face < 6; face++) {
                JsonObject entry = uv.getAsJsonObject().getAsJsonObject(FACES[face]);
                if (entry != null) {
                    float u = entry.getAsJsonArray("uv").get(0).getAsFloat();
                    float v = entry.getAsJsonArray("uv").get(1).getAsFloat();
                    rects[face] = new float[] {u, v,
                            u + entry.getAsJsonArray("uv_size").get(0).getAsFloat(),
                            v + entry.getAsJsonArray("uv_size").get(1).getAsFloat()};
                }
            }
            return new BedrockCubePerFace(min, max, rects, textureWidth, textureHeight);
        }
        float u = uv == null ? 0 : uv.getAsJsonArray().get(0).getAsFloat();
        float v = uv == null ? 0 : uv.getAsJsonArray().get(1).getAsFloat();
        return new BedrockCubeBox(min, max, size, u, v, textureWidth, textureHeight);
    }

    private static float[] triple(float[] values) {
        return values == null ? new float[3] : new float[] {values[0], values[1], values[2]};
    }

    /** The root parts, in file order. */
    public List<BedrockPart> getShouldRender() {
        return shouldRender;
    }

    /** The part of that name, or null. */
    public BedrockPart getNode(String name) {
        return nodes.get(name);
    }

    /** Draws every root part, untinted. */
    public void render(PoseStack poseStack, ItemDisplayContext context, VertexConsumer consumer, int light, int overlay) {
        for (BedrockPart part : shouldRender) {
            part.render(poseStack, context, consumer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}
