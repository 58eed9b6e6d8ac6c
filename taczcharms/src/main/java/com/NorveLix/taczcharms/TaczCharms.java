/*
 * Registers the charm mod with Forge. One item and one creative tab are declared through deferred
 * registers, and the constructor attaches those registers, a common-setup listener, a client-only
 * reload listener and a client config spec to the buses. The tab icon and every tab entry are
 * stacks of that single item, each tagged with an id from CHARM_IDS through CharmItemData, so
 * charm variants differ only by the stored id. Network registration waits until common setup.
 */
package com.NorveLix.taczcharms;

import com.NorveLix.taczcharms.charm.CharmCatalog;
import com.NorveLix.taczcharms.charm.CharmItem;
import com.NorveLix.taczcharms.charm.CharmItemData;
import com.NorveLix.taczcharms.client.resource.CharmDefinitionManager;
import com.NorveLix.taczcharms.network.ModNetwork;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

@Mod("tacz_charms")
public class TaczCharms {
    public static final String MODID = "tacz_charms";
    /**
     * This aliases the catalog's list. The tab icon reads index 0, so the list must be non-empty
     * or building the icon throws.
     */
    public static final List<ResourceLocation> CHARM_IDS = CharmCatalog.IDS;
    public static final Logger LOGGER = LogUtils.getLogger();

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, MODID);

    /**
     * Only one item is registered, and each charm variant is a stack of it carrying a different id
     * tag.
     */
    public static final RegistryObject<Item> CHARM = ITEMS.register("tacz_charm",
            () -> new CharmItem(new Item.Properties().m_41487_(16)));

    /**
     * The icon and item lambdas call CHARM.get() when they run, not while this field is
     * initialised, which happens before ITEMS is attached to the event bus.
     */
    public static final RegistryObject<CreativeModeTab> TAB = CREATIVE_MODE_TABS.register("main", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.tacz_charms"))
            .m_257737_(() -> charm(CHARM_IDS.get(0)))
            .m_257501_((parameters, output) -> addAllCharms(output::m_246342_))
            .m_257652_());

    public TaczCharms() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Both deferred registers must be attached to the mod bus during construction; otherwise
        // the item and tab are never registered and CHARM.get() fails.
        ITEMS.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        modEventBus.addListener(this::commonSetup);
        // The reload listener is added only on the client distribution, which keeps the
        // client-side definition manager out of dedicated-server setup.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener((RegisterClientReloadListenersEvent event) -> event.registerReloadListener(CharmDefinitionManager.INSTANCE));
        }
        MinecraftForge.EVENT_BUS.register(this);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, TaczCharmsConfig.SPEC);
    }

    /**
     * Builds an id in this mod's namespace; for example, id("foo") gives tacz_charms:foo.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MODID, path);
    }

    /**
     * The id is written onto the stack as given, with no check that it appears in CHARM_IDS.
     */
    public static ItemStack charm(ResourceLocation charmId) {
        return CharmItemData.withCharmId(new ItemStack(CHARM.get()), charmId);
    }

    /**
     * enqueueWork defers ModNetwork.register to the main thread instead of running it during
     * parallel mod setup.
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        event.enqueueWork(ModNetwork::register);
    }

    /**
     * Emits one stack per id in CHARM_IDS order, so a duplicated id would produce a duplicate tab
     * entry.
     */
    private static void addAllCharms(Consumer<ItemStack> output) {
        CHARM_IDS.stream().map(TaczCharms::charm).forEach(output);
    }
}
