// Stand-in for Forge's IClientItemExtensions: an item's client hooks, asked for lazily by the host.
package net.minecraftforge.client.extensions.common;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** The renderer of items whose model is builtin/entity; null means none. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }

    /** The extensions the item handed over through initializeClient, asked once per item. */
    static IClientItemExtensions of(Item item) {
        synchronized (Cache.BY_ITEM) {
            return Cache.BY_ITEM.computeIfAbsent(item, key -> {
                IClientItemExtensions[] found = {DEFAULT};
                key.initializeClient(extensions -> found[0] = extensions);
                return found[0];
            });
        }
    }

    final class Cache {
        private static final Map<Item, IClientItemExtensions> BY_ITEM = new WeakHashMap<>();
    }
}
