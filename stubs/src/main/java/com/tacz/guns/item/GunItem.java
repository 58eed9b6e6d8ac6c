// Stand-in for the gun mod's gun item: each stack names its gun and its display in its tag.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Gun stacks hold one item and keep their gun and display ids as tag strings; the getters parse
 * them back, falling back to tacz:empty when there is no tag or no valid id.
 */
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

    /** Forge client hook: the gun draws through GunItemRendererWrapper. */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        GunItemRendererWrapper renderer = new GunItemRendererWrapper(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        });
    }

    private static ResourceLocation read(ItemStack stack, String key) {
        ResourceLocation id = stack.m_41783_() == null ? null : ResourceLocation.m_135820_(stack.m_41783_().m_128461_(key));
        return id == null ? MISSING : id;
    }
}
