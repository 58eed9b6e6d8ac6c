/*
 * Loads charm definitions from JSON resources under tacz_charms/charms on each resource reload,
 * through the shared INSTANCE. apply parses every entry with CharmGson and normalizes it, keeping
 * it only when both model and texture are set. It then swaps in the new map as a whole and hands
 * its values to CharmRenderer. get reads whichever map was last swapped in.
 */
package com.NorveLix.taczcharms.client.resource;

import com.NorveLix.taczcharms.TaczCharms;
import com.NorveLix.taczcharms.charm.CharmDefinition;
import com.NorveLix.taczcharms.charm.CharmGson;
import com.NorveLix.taczcharms.client.render.CharmRenderer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class CharmDefinitionManager extends SimpleJsonResourceReloadListener {
    public static final CharmDefinitionManager INSTANCE = new CharmDefinitionManager();

    /**
     * Starts empty, so get returns an empty Optional until the first reload completes.
     */
    private Map<ResourceLocation, CharmDefinition> definitions = Map.of();

    private CharmDefinitionManager() {
        super(CharmGson.INSTANCE, "tacz_charms/charms");
    }

    public Optional<CharmDefinition> get(ResourceLocation id) {
        return Optional.ofNullable(definitions.get(id));
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> entries, ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<ResourceLocation, CharmDefinition> loaded = new HashMap<>();
        entries.forEach((id, json) -> {
            try {
                CharmDefinition definition = CharmGson.INSTANCE.fromJson(json, CharmDefinition.class).normalized();
                if (definition.model() != null && definition.texture() != null) {
                    loaded.put(id, definition);
                }
            } catch (JsonParseException | IllegalArgumentException exception) {
                TaczCharms.LOGGER.warn("Failed to load charm definition {}", id, exception);
            }
        });
        // Built in a local map and assigned in one step, so the field is only replaced once the
        // whole batch is parsed.
        definitions = Collections.unmodifiableMap(loaded);
        CharmRenderer.reloadDefinitions(definitions.values());
        TaczCharms.LOGGER.info("Loaded {} TACZ charm definitions", definitions.size());
    }
}
