// Stand-in for Minecraft's Player: an inventory and a game mode.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public abstract class Player extends Entity {
    private final Inventory inventory;
    private boolean creative;

    protected Player(Inventory inventory) {
        this.inventory = inventory;
        inventory.f_35978_ = this;
    }

    /** getInventory. */
    public Inventory m_150109_() {
        return inventory;
    }

    /** isCreative. */
    public boolean m_7500_() {
        return creative;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    /** getMainHandItem: the selected hotbar stack. */
    public ItemStack m_21205_() {
        return inventory.m_36056_();
    }
}
