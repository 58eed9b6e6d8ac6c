// Stand-in for the gun mod's BedrockVertex: a position in pixels (part space) and its texture
// coordinates in 0..1.
package com.tacz.guns.client.model.bedrock;

import org.joml.Vector3f;

public class BedrockVertex {
    public final Vector3f pos;
    public final float u;
    public final float v;

    public BedrockVertex(float x, float y, float z, float u, float v) {
        this.pos = new Vector3f(x, y, z);
        this.u = u;
        this.v = v;
    }
}
