// Stand-in for the gun mod's BedrockCubePerFace: a cube whose faces each name their own UV rect;
// faces left out are not drawn.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class BedrockCubePerFace implements BedrockCube {
    public final float minX, minY, minZ, maxX, maxY, maxZ;
    private final BedrockPolygon[] polygons;

    /** rects in the face order of BedrockCube.faces, each {u0, v0, u1, v1} in texture pixels or null. */
    public BedrockCubePerFace(float[] min, float[] max, float[][] rects, float textureWidth, float textureHeight) {
        minX = min[0]; minY = min[1]; minZ = min[2];
        maxX = max[0]; maxY = max[1]; maxZ = max[2];
        this.polygons = BedrockCube.faces(min, max, rects, textureWidth, textureHeight);
    }

    @Override
    public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
            float red, float green, float blue, float alpha) {
        BedrockCube.compile(polygons, pose, consumer, light, overlay, red, green, blue, alpha);
    }
}
