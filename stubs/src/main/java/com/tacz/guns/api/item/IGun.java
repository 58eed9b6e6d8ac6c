// Stand-in for the gun mod's IGun: a gun item reads its gun id and display id from the stack.
package com.tacz.guns.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGun {
    /** The stack's item as an IGun, or null when it is not a gun. */
    static IGun getIGunOrNull(ItemStack stack) {
        return stack != null && stack.m_41720_() instanceof IGun gun ? gun : null;
    }

    ResourceLocation getGunId(ItemStack stack);

    ResourceLocation getGunDisplayId(ItemStack stack);
}
