// Stand-in for the gun mod's ClientAssetsManager: gun indexes, gun displays and bedrock models read
// from the client resources. ns:path is read from assets/ns/index/guns/path.json,
// assets/ns/display/guns/path.json and assets/ns/geo_models/path.json; built displays and indexes
// are kept until the next reload.
package com.tacz.guns.client.resource;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.tacz.guns.client.resource.index.ClientGunIndex;
import com.tacz.guns.client.resource.pojo.display.gun.GunDisplay;
import com.tacz.guns.client.resource.pojo.model.BedrockModelPOJO;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientAssetsManager implements PreparableReloadListener {
    public static final ClientAssetsManager INSTANCE = new ClientAssetsManager();
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientAssetsManager.class);
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(ResourceLocation.class,
            (JsonDeserializer<ResourceLocation>) (json, type, context) -> new ResourceLocation(json.getAsString())).create();
    private final Map<ResourceLocation, Optional<GunDisplayInstance>> displays = new HashMap<>();
    private final Map<ResourceLocation, Optional<ClientGunIndex>> indexes = new HashMap<>();

    private ClientAssetsManager() {
    }

    @Override
    public void reload(ResourceManager resourceManager) {
        displays.clear();
        indexes.clear();
    }

    /** The geometry file of that id, or null when it is absent or unreadable. */
    public BedrockModelPOJO getBedrockModelPOJO(ResourceLocation id) {
        return read(id, "geo_models/", BedrockModelPOJO.class);
    }

    /** The display file of that id, or null when it is absent or unreadable. */
    public GunDisplay getGunDisplay(ResourceLocation id) {
        return read(id, "display/guns/", GunDisplay.class);
    }

    public Optional<GunDisplayInstance> getGunDisplayInstance(ResourceLocation displayId) {
        return displays.computeIfAbsent(displayId, id -> Optional.ofNullable(getGunDisplay(id)).map(GunDisplayInstance::new));
    }

    /** The gun's index: its "display" id and that display. */
    public Optional<ClientGunIndex> getClientGunIndex(ResourceLocation gunId) {
        return indexes.computeIfAbsent(gunId, id -> Optional.ofNullable(read(id, "index/guns/", JsonObject.class))
                .map(index -> new ResourceLocation(index.get("display").getAsString()))
                .flatMap(displayId -> getGunDisplayInstance(displayId).map(display -> new ClientGunIndex(displayId, display))));
    }

    private static <T> T read(ResourceLocation id, String folder, Class<T> type) {
        ResourceLocation file = new ResourceLocation(id.m_135827_(), folder + id.m_135815_() + ".json");
        Optional<ResourceManager.Resource> resource = Main.resources.m_213713_(file);
        if (resource.isEmpty()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(resource.get().m_215507_(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        } catch (IOException | JsonParseException | IllegalArgumentException e) {
            LOGGER.error("Couldn't read {}", file, e);
            return null;
        }
    }
}
