package com.NorveLix.taczcharms.charm;

import com.NorveLix.taczcharms.client.render.CharmItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * The one charm item. Stacks are told apart by their CharmId tag.
 */
public class CharmItem extends Item {
    public CharmItem(Item.Properties properties) {
        super(properties);
    }

    /** Client only: the renderer is first touched when the host asks for it. */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return CharmItemRenderer.INSTANCE;
            }
        });
    }
}
