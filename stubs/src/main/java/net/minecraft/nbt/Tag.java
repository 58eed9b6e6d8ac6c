// Stand-in for Minecraft's NBT Tag.
package net.minecraft.nbt;

public interface Tag {
    /** getId: the NBT type id. */
    byte m_7060_();

    /** copy. */
    Tag m_6426_();
}
