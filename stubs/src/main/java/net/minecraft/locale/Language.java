// Stand-in for Minecraft's Language: the en_us translations of every loaded pack.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static final Language INSTANCE = new Language();
    private volatile Map<String, String> translations = Map.of();

    public static Language getInstance() {
        return INSTANCE;
    }

    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }

    /** Replaces the translations, as a resource reload does. */
    public void replace(Map<String, String> loaded) {
        translations = Map.copyOf(new HashMap<>(loaded));
    }
}
