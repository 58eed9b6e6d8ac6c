// Stand-in for Minecraft's ServerLevel: keeps the stacks players drop.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class ServerLevel {
    public final List<ItemStack> droppedItems = new ArrayList<>();
}
