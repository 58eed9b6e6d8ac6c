// Stand-in for Minecraft's Inventory: 36 slots, 0-8 the hotbar.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    /** items. */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    /** selected hotbar slot. */
    public int f_35977_;
    /** player (the last one attached; client and server players share one inventory here). */
    public Player f_35978_;
    private int timesChanged;

    /** getItem. */
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < f_35974_.size() ? f_35974_.get(slot) : ItemStack.f_41583_;
    }

    /** setItem. */
    public void m_6836_(int slot, ItemStack stack) {
        f_35974_.set(slot, stack);
    }

    /** getSelected. */
    public ItemStack m_36056_() {
        return m_8020_(f_35977_);
    }

    /**
     * add: merges the stack into slots holding the same item and tag (selected slot first), then
     * into free slots; the stack shrinks by what went in. True when all of it went in.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        mergeInto(f_35977_, stack);
        for (int slot = 0; slot < f_35974_.size() && !stack.m_41619_(); slot++) {
            mergeInto(slot, stack);
        }
        for (int slot = 0; slot < f_35974_.size() && !stack.m_41619_(); slot++) {
            if (f_35974_.get(slot).m_41619_()) {
                f_35974_.set(slot, stack.m_41777_());
                stack.m_41764_(0);
            }
        }
        m_6596_();
        return stack.m_41619_();
    }

    private void mergeInto(int slot, ItemStack stack) {
        ItemStack present = m_8020_(slot);
        if (present.m_41619_() || !ItemStack.m_150942_(present, stack)) {
            return;
        }
        int moved = Math.min(stack.m_41613_(), present.m_41741_() - present.m_41613_());
        if (moved > 0) {
            present.m_41769_(moved);
            stack.m_41774_(moved);
        }
    }

    /** setChanged. */
    public void m_6596_() {
        timesChanged++;
    }

    /** getTimesChanged. */
    public int m_36072_() {
        return timesChanged;
    }
}
