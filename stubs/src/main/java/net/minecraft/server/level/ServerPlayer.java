// Stand-in for Minecraft's ServerPlayer: the integrated server's player.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    private final ServerLevel level;

    public ServerPlayer(Inventory inventory, ServerLevel level) {
        super(inventory);
        this.level = level;
    }

    /** serverLevel. */
    public ServerLevel m_284548_() {
        return level;
    }

    /** drop: the stack lands in the world as it is. */
    public void m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (!stack.m_41619_()) {
            level.droppedItems.add(stack);
        }
    }
}
