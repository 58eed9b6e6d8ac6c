// Stand-in for the gun mod's BedrockCubeBox: a cube textured by box UV (one corner of the layout).
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class BedrockCubeBox implements BedrockCube {
    public final float minX, minY, minZ, maxX, maxY, maxZ;
    private final BedrockPolygon[] polygons;

    /** min and max in pixels relative to the part's pivot; size is the unpadded size that sets the UV layout. */
    public BedrockCubeBox(float[] min, float[] max, float[] size, float u, float v, float textureWidth, float textureHeight) {
        minX = min[0]; minY = min[1]; minZ = min[2];
        maxX = max[0]; maxY = max[1]; maxZ = max[2];
        float w = size[0], h = size[1], d = size[2];
        // The layout: up and down above, then east, north, west and south side by side.
        float[][] rects = {
            {u + d, v + d, u + d + w, v + d + h},
            {u, v + d, u + d, v + d + h},
            {u + d + w + d, v + d, u + d + w + d + w, v + d + h},
            {u + d + w, v + d, u + d + w + d, v + d + h},
            {u + d, v, u + d + w, v + d},
            {u + d + w, v, u + d + w + w, v + d}};
        this.polygons = BedrockCube.faces(min, max, rects, textureWidth, textureHeight);
    }

    @Override
    public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
            float red, float green, float blue, float alpha) {
        BedrockCube.compile(polygons, pose, consumer, light, overlay, red, green, blue, alpha);
    }
}
