package com.NorveLix.taczcharms.charm;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * The charms the mod ships, in creative-tab order. Built from plain ids rather than TaczCharms.id,
 * so loading this class never starts TaczCharms, which reads IDS while it initializes. It does not
 * depend on client resources, so the server can check ids against it.
 */
public final class CharmCatalog {
    public static final List<ResourceLocation> IDS = List.of(
            new ResourceLocation("tacz_charms", "bell"),
            new ResourceLocation("tacz_charms", "clover"));

    private CharmCatalog() {
    }

    public static boolean contains(ResourceLocation id) {
        return IDS.contains(id);
    }
}
