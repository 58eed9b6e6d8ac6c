package com.NorveLix.taczcharms.charm;

import net.minecraft.world.item.Item;

/**
 * The one charm item. Stacks are told apart by their CharmId tag.
 */
public class CharmItem extends Item {
    public CharmItem(Item.Properties properties) {
        super(properties);
    }
}
