// Stand-in for the gun mod's BedrockModelPOJO: a bedrock geometry JSON (format 1.12.0 and later) as
// Gson reads it.
package com.tacz.guns.client.resource.pojo.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BedrockModelPOJO {
    @SerializedName("format_version")
    public String formatVersion;
    @SerializedName("minecraft:geometry")
    public List<Geometry> geometry;

    public static class Geometry {
        public Description description;
        public List<Bone> bones;
    }

    public static class Description {
        public String identifier;
        @SerializedName("texture_width")
        public int textureWidth = 16;
        @SerializedName("texture_height")
        public int textureHeight = 16;
    }

    /** Pivot and cube origins in pixels, rotation in degrees. */
    public static class Bone {
        public String name;
        public String parent;
        public float[] pivot;
        public float[] rotation;
        public List<Cube> cubes;
    }

    /** uv is [u, v] for box UV, or an object of faces each with "uv" and "uv_size". */
    public static class Cube {
        public float[] origin;
        public float[] size;
        public float inflate;
        public JsonElement uv;
    }
}
