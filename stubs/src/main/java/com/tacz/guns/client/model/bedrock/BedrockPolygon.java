// Stand-in for the gun mod's BedrockPolygon: one quad face of a cube and its unit normal.
package com.tacz.guns.client.model.bedrock;

import org.joml.Vector3f;

public class BedrockPolygon {
    public final BedrockVertex[] vertices;
    public final Vector3f normal;

    /** Corners counter-clockwise seen from outside, so the normal points out of the cube. */
    public BedrockPolygon(BedrockVertex[] vertices) {
        this.vertices = vertices;
        Vector3f a = new Vector3f(vertices[1].pos).sub(vertices[0].pos);
        Vector3f b = new Vector3f(vertices[2].pos).sub(vertices[0].pos);
        this.normal = a.cross(b).normalize();
    }
}
