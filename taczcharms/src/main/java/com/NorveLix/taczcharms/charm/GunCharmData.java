/*
 * Stores one charm attachment on a gun stack as a compound under ROOT_TAG. The compound holds the
 * charm stack, its charm id, a display id, a bone name, a cube index and three vectors. set writes
 * the save() output, get reads it back through load, and remove reads the entry, then deletes it
 * and returns the charm stack. Loading needs the item compound plus a charm id taken from either
 * the separate charm_id key or the item's own tag. That id is then written back onto the loaded
 * stack so that charmId() can read it there.
 */
package com.NorveLix.taczcharms.charm;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public record GunCharmData(ItemStack charmStack,
                           ResourceLocation displayId,
                           String boneName,
                           int cubeIndex,
                           Vector3f localHit,
                           Vector3f localNormal,
                           Vector3f localOffset) {
    public static final String ROOT_TAG = "TaczCharms";

    private static final String ITEM_TAG = "item";
    private static final String CHARM_ID_TAG = "charm_id";
    private static final String DISPLAY_ID_TAG = "display_id";
    private static final String BONE_TAG = "bone";
    private static final String CUBE_TAG = "cube";
    private static final String HIT_TAG = "hit";
    private static final String NORMAL_TAG = "normal";
    private static final String OFFSET_TAG = "offset";

    /**
     * Parsed from the stack's tag on every call rather than cached.
     */
    public Optional<ResourceLocation> charmIdOptional() {
        return CharmItemData.getCharmId(this.charmStack);
    }

    /**
     * Throws IllegalStateException when the stack carries no valid id.
     */
    public ResourceLocation charmId() {
        return this.charmIdOptional().orElseThrow(() -> new IllegalStateException("Charm stack has no CharmId"));
    }

    /**
     * charm_id is written only when the stack has an id, and it sits beside the item compound so
     * that load has a second source for the id.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_(ITEM_TAG, this.charmStack.m_41739_(new CompoundTag()));
        this.charmIdOptional().ifPresent(id -> tag.m_128359_(CHARM_ID_TAG, id.toString()));
        tag.m_128359_(DISPLAY_ID_TAG, this.displayId.toString());
        tag.m_128359_(BONE_TAG, this.boneName);
        tag.m_128405_(CUBE_TAG, this.cubeIndex);
        putVector(tag, HIT_TAG, this.localHit);
        putVector(tag, NORMAL_TAG, this.localNormal);
        putVector(tag, OFFSET_TAG, this.localOffset);
        return tag;
    }

    /**
     * Returns empty without an item compound or without a parseable id in either place. A missing
     * or invalid display id becomes minecraft:missing.
     */
    public static Optional<GunCharmData> load(CompoundTag tag) {
        // 10 is the NBT compound tag type
        if (!tag.m_128425_(ITEM_TAG, 10)) {
            return Optional.empty();
        }

        ItemStack charmStack = ItemStack.m_41712_(tag.m_128469_(ITEM_TAG));
        // The top-level charm_id wins over the id in the item's tag. For example, charm_id "a:b"
        // with an item tagged "a:c" loads as a:b, and the stack is retagged to match.
        ResourceLocation charmId = readId(tag, CHARM_ID_TAG).orElse(null);
        if (charmId == null) {
            charmId = CharmItemData.getCharmId(charmStack).orElse(null);
        }
        if (charmId == null) {
            return Optional.empty();
        }

        // Retagging keeps charmStack and the chosen id in agreement once loading is done.
        charmStack = CharmItemData.withCharmId(charmStack, charmId);
        ResourceLocation displayId = readId(tag, DISPLAY_ID_TAG)
                .orElse(new ResourceLocation("minecraft", "missing"));
        String boneName = tag.m_128461_(BONE_TAG);
        int cubeIndex = tag.m_128451_(CUBE_TAG);
        Vector3f localHit = readVector(tag.m_128469_(HIT_TAG));
        Vector3f localNormal = readVector(tag.m_128469_(NORMAL_TAG));
        Vector3f localOffset = readVector(tag.m_128469_(OFFSET_TAG));

        return Optional.of(new GunCharmData(
                charmStack,
                displayId,
                boneName,
                cubeIndex,
                localHit,
                localNormal,
                localOffset));
    }

    /**
     * Returns empty unless the gun's tag holds a ROOT_TAG compound, and also when load rejects
     * that compound's contents.
     */
    public static Optional<GunCharmData> get(ItemStack gunStack) {
        if (!gunStack.m_41782_()) {
            return Optional.empty();
        }

        CompoundTag tag = gunStack.m_41783_();
        // 10 is the NBT compound tag type
        if (tag == null || !tag.m_128425_(ROOT_TAG, 10)) {
            return Optional.empty();
        }

        return load(tag.m_128469_(ROOT_TAG));
    }

    /**
     * Overwrites any earlier entry, since ROOT_TAG holds a single charm per gun.
     */
    public static void set(ItemStack gunStack, GunCharmData data) {
        gunStack.m_41784_().m_128365_(ROOT_TAG, data.save());
    }

    /**
     * Deletes the entry only if get could parse it; an unreadable entry stays on the gun and the
     * method returns empty.
     */
    public static Optional<ItemStack> remove(ItemStack gunStack) {
        Optional<GunCharmData> existing = get(gunStack);
        existing.ifPresent(data -> {
            CompoundTag tag = gunStack.m_41783_();
            if (tag != null) {
                tag.m_128473_(ROOT_TAG);
            }
        });
        return existing.map(GunCharmData::charmStack);
    }

    /**
     * Returns empty when the key is absent, is not a string, or does not parse as an id.
     */
    private static Optional<ResourceLocation> readId(CompoundTag tag, String key) {
        // 8 is the NBT string tag type
        if (!tag.m_128425_(key, 8)) {
            return Optional.empty();
        }
        return Optional.ofNullable(ResourceLocation.m_135820_(tag.m_128461_(key)));
    }

    /**
     * Each vector is stored as a sub-compound with x, y and z float entries, which readVector
     * reads back in the same layout.
     */
    private static void putVector(CompoundTag parent, String key, Vector3f vector) {
        CompoundTag tag = new CompoundTag();
        tag.m_128350_("x", vector.x);
        tag.m_128350_("y", vector.y);
        tag.m_128350_("z", vector.z);
        parent.m_128365_(key, tag);
    }

    private static Vector3f readVector(CompoundTag tag) {
        return new Vector3f(tag.m_128457_("x"), tag.m_128457_("y"), tag.m_128457_("z"));
    }
}
