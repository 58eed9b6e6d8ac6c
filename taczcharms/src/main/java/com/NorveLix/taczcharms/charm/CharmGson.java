/*
 * Provides one shared Gson that reads a ResourceLocation from a JSON string and writes it back as
 * its toString text, so definition data can hold ids such as "namespace:path".
 */
package com.NorveLix.taczcharms.charm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import net.minecraft.resources.ResourceLocation;

public final class CharmGson {
    public static final Gson INSTANCE = new GsonBuilder()
            .registerTypeAdapter(ResourceLocation.class, (JsonDeserializer<ResourceLocation>) (json, type, context) -> {
                // A null parse result is turned into an exception naming the rejected string, so a
                // malformed id fails the whole parse instead of leaving a null field.
                ResourceLocation id = ResourceLocation.m_135820_(json.getAsString());
                if (id == null) {
                    throw new IllegalArgumentException("Invalid resource location: " + json.getAsString());
                }
                return id;
            })
            .registerTypeAdapter(ResourceLocation.class,
                    (JsonSerializer<ResourceLocation>) (src, type, context) -> new JsonPrimitive(src.toString()))
            .create();

    private CharmGson() {
    }
}
