/*
 * Reads and writes a charm's id as a string entry under CHARM_ID_TAG in an item stack's tag, which
 * is how the rest of the code tells charm variants of the one item apart.
 */
package com.NorveLix.taczcharms.charm;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class CharmItemData {
    public static final String CHARM_ID_TAG = "CharmId";

    private CharmItemData() {
    }

    /**
     * Returns empty when the stack fails either guard, when the tag lacks a string CharmId, or
     * when the string does not parse, so callers never receive an invalid id.
     */
    public static Optional<ResourceLocation> getCharmId(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) {
            return Optional.empty();
        }

        CompoundTag tag = stack.m_41783_();
        // 8 is the NBT string tag type
        if (tag == null || !tag.m_128425_(CHARM_ID_TAG, 8)) {
            return Optional.empty();
        }

        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_(CHARM_ID_TAG));
        return Optional.ofNullable(id);
    }

    /**
     * Writes the id in "namespace:path" form onto the stack returned by m_41777_, replacing any
     * CharmId already present under that key.
     */
    public static ItemStack withCharmId(ItemStack stack, ResourceLocation charmId) {
        ItemStack copy = stack.m_41777_();
        copy.m_41784_().m_128359_(CHARM_ID_TAG, charmId.toString());
        return copy;
    }
}
