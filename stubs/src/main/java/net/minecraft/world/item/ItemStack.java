// Stand-in for Minecraft's ItemStack: an item, a count and an optional tag, saved as
// {id, Count, tag} and read back through the item registry.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    /** EMPTY. */
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty. */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || count <= 0;
    }

    /** getItem: null for an empty stack. */
    public Item m_41720_() {
        // Null for an empty stack, where Minecraft gives Items.AIR.
        return m_41619_() ? null : item;
    }

    /** getCount. */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount. */
    public void m_41764_(int count) {
        this.count = count;
    }

    /** grow. */
    public void m_41769_(int amount) {
        this.count += amount;
    }

    /** shrink. */
    public void m_41774_(int amount) {
        this.count -= amount;
    }

    /** getMaxStackSize. */
    public int m_41741_() {
        return m_41619_() ? 64 : item.m_41459_();
    }

    /** hasTag. */
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    /** getTag. */
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag. */
    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    /** setTag. */
    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    /** copy. */
    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    /** copyWithCount. */
    public ItemStack m_255036_(int count) {
        ItemStack copy = m_41777_();
        if (!copy.m_41619_()) {
            copy.count = count;
        }
        return copy;
    }

    /** isSameItemSameTags. */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        // A stack with an empty tag matches one with no tag here; Minecraft compares the tags with
        // Objects.equals, so those two differ.
        return a.m_41720_() == b.m_41720_() && (a.m_41782_() ? a.tag.equals(b.tag) : !b.m_41782_());
    }

    /** getHoverName. */
    public Component m_41786_() {
        // Ignores a custom display.Name, which Minecraft shows in place of the item's name.
        return m_41619_() ? Component.m_237113_("Air") : item.m_7626_(this);
    }

    /** save: {id, Count, tag}. */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = m_41619_() ? null : ForgeRegistries.ITEMS.getKey(item);
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (m_41782_()) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    /** of: reads a saved stack; an unknown item gives EMPTY. */
    public static ItemStack m_41712_(CompoundTag in) {
        ResourceLocation id = ResourceLocation.m_135820_(in.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item, in.m_128445_("Count"));
        if (in.m_128425_("tag", 10)) {
            stack.tag = in.m_128469_("tag").m_6426_();
        }
        return stack;
    }

    @Override
    public String toString() {
        if (m_41619_()) {
            return "empty";
        }
        // Prints the id, the count and the tag; Minecraft's toString gives the count and then the
        // item.
        return ForgeRegistries.ITEMS.getKey(item) + " " + count + " " + (m_41782_() ? tag.toString() : "{}");
    }
}
