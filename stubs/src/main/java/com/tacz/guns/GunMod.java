// Stand-in for the gun mod itself: registers its gun item and the tacz:guns tab with the sample gun.
package com.tacz.guns;

import com.tacz.guns.client.resource.ClientAssetsManager;
import com.tacz.guns.item.GunItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod(GunMod.MOD_ID)
public class GunMod {
    public static final String MOD_ID = "tacz";
    public static final ResourceLocation SAMPLE_GUN_ID = new ResourceLocation(MOD_ID, "sample_rifle");
    public static final ResourceLocation SAMPLE_DISPLAY_ID = new ResourceLocation(MOD_ID, "sample_rifle_display");

    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, MOD_ID);
    public static final RegistryObject<GunItem> GUN = ITEMS.register("modern_kinetic_gun", GunItem::new);
    public static final RegistryObject<CreativeModeTab> GUNS_TAB = TABS.register("guns", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.tacz.guns"))
            .m_257737_(() -> GUN.get().create(SAMPLE_GUN_ID, SAMPLE_DISPLAY_ID))
            .m_257501_((parameters, output) -> output.m_246342_(GUN.get().create(SAMPLE_GUN_ID, SAMPLE_DISPLAY_ID)))
            .m_257652_());

    /**
     * This stub registers just one item and one tab; the mod's constructor also registers its
     * blocks, entities, sounds and config.
     */
    public GunMod() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ITEMS.register(bus);
        TABS.register(bus);
        bus.addListener((RegisterClientReloadListenersEvent event) -> event.registerReloadListener(ClientAssetsManager.INSTANCE));
    }
}
