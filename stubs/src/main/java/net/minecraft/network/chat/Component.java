// Stand-in for Minecraft's Component: literal or translated text, resolved through the loaded
// language files when read.
package net.minecraft.network.chat;

import java.util.Arrays;

import net.minecraft.locale.Language;

public final class Component {
    private final String literal;
    private final String key;
    private final Object[] args;

    private Component(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** literal. */
    public static Component m_237113_(String text) {
        return new Component(text, null, new Object[0]);
    }

    /** translatable. */
    public static Component m_237115_(String key) {
        return new Component(null, key, new Object[0]);
    }

    /** translatable with arguments (%s and %1$s as in the language files). */
    public static Component m_237110_(String key, Object... args) {
        return new Component(null, key, args);
    }

    /** empty. */
    public static Component m_237119_() {
        return m_237113_("");
    }

    /** The text as shown: a translation falls back to its key. */
    public String getString() {
        if (key == null) {
            return literal;
        }
        Object[] shown = Arrays.stream(args).map(arg -> arg instanceof Component component ? component.getString() : arg).toArray();
        String pattern = Language.getInstance().getOrDefault(key);
        try {
            return String.format(pattern, shown);
        } catch (java.util.IllegalFormatException e) {
            return pattern;
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
