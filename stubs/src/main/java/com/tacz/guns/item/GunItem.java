// Stand-in for the gun mod's gun item: each stack names its gun and its display in its tag.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IGun;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GunItem extends Item implements IGun {
    public static final String GUN_ID_TAG = "GunId";
    public static final String GUN_DISPLAY_ID_TAG = "GunDisplayId";
    private static final ResourceLocation MISSING = new ResourceLocation("tacz", "empty");

    public GunItem() {
        super(new Item.Properties().m_41487_(1));
    }

    public ItemStack create(ResourceLocation gunId, ResourceLocation displayId) {
        ItemStack stack = new ItemStack(this);
        stack.m_41784_().m_128359_(GUN_ID_TAG, gunId.toString());
        stack.m_41784_().m_128359_(GUN_DISPLAY_ID_TAG, displayId.toString());
        return stack;
    }

    @Override
    public ResourceLocation getGunId(ItemStack stack) {
        return read(stack, GUN_ID_TAG);
    }

    @Override
    public ResourceLocation getGunDisplayId(ItemStack stack) {
        return read(stack, GUN_DISPLAY_ID_TAG);
    }

    private static ResourceLocation read(ItemStack stack, String key) {
        ResourceLocation id = stack.m_41783_() == null ? null : ResourceLocation.m_135820_(stack.m_41783_().m_128461_(key));
        return id == null ? MISSING : id;
    }
}
