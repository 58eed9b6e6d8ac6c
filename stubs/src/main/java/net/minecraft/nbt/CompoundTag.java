// Stand-in for Minecraft's CompoundTag: named values of the NBT types the mods use
// (byte 1, int 3, float 5, string 8, compound 10), printed as SNBT.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte m_7060_() {
        return 10;
    }

    /** copy: a deep copy. */
    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        // Only nested compounds are copied; other Tags from put are shared, where Minecraft copies
        // every tag.
        values.forEach((key, value) -> copy.values.put(key, value instanceof CompoundTag tag ? tag.m_6426_() : value));
        return copy;
    }

    /** getAllKeys. */
    public Set<String> m_128431_() {
        return values.keySet();
    }

    /** isEmpty. */
    public boolean m_128456_() {
        return values.isEmpty();
    }

    private static int typeOf(Object value) {
        if (value instanceof Byte) return 1;
        if (value instanceof Integer) return 3;
        if (value instanceof Float) return 5;
        if (value instanceof String) return 8;
        // Other values, including Tags from put, count as 10; Minecraft uses each tag's own id.
        return 10;
    }

    /** contains(key, type): 99 accepts any number. */
    public boolean m_128425_(String key, int type) {
        Object value = values.get(key);
        if (value == null) {
            return false;
        }
        int actual = typeOf(value);
        return actual == type || type == 99 && value instanceof Number;
    }

    /** contains(key). */
    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    /** put. */
    public Tag m_128365_(String key, Tag tag) {
        // Returns the new tag, where Minecraft returns the one it replaced, or null.
        values.put(key, tag);
        return tag;
    }

    /** putString. */
    public void m_128359_(String key, String value) {
        values.put(key, value);
    }

    /** putFloat. */
    public void m_128350_(String key, float value) {
        values.put(key, value);
    }

    /** putInt. */
    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    /** putByte. */
    public void m_128344_(String key, byte value) {
        values.put(key, value);
    }

    /** getString: "" when absent or not a string. */
    public String m_128461_(String key) {
        return values.get(key) instanceof String value ? value : "";
    }

    /** getInt: 0 when absent or not a number. */
    public int m_128451_(String key) {
        return values.get(key) instanceof Number value ? value.intValue() : 0;
    }

    /** getByte. */
    public byte m_128445_(String key) {
        return values.get(key) instanceof Number value ? value.byteValue() : 0;
    }

    /** getFloat. */
    public float m_128457_(String key) {
        return values.get(key) instanceof Number value ? value.floatValue() : 0.0F;
    }

    /** getCompound: a new empty compound when absent (not stored). */
    public CompoundTag m_128469_(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** remove. */
    public void m_128473_(String key) {
        values.remove(key);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        // Keys print in insertion order, unquoted, where Minecraft sorts them and quotes unusual
        // ones.
        return values.entrySet().stream().map(entry -> entry.getKey() + ":" + snbt(entry.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
    }

    private static String snbt(Object value) {
        if (value instanceof String string) return "\"" + string.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        if (value instanceof Byte b) return b + "b";
        if (value instanceof Float f) return f + "f";
        return value.toString();
    }
}
