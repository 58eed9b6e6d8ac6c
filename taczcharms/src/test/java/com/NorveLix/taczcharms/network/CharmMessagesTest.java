/*
 * Sends BindCharmMessage and UnbindCharmMessage through ModNetwork.sendToServer to a started
 * client and its server. The outcome is read from the player's inventory, the gun's GunCharmData
 * and the server level's dropped items. Every test starts from the same world: all slots empty, no
 * drops, survival mode, and the sample gun in slot 0, which every bind and unbind here targets.
 * Cases cover a plain bind and unbind, refused binds, replacing a charm when the inventory is
 * full, creative binds, and loading saved data with one id copy missing.
 */
package com.NorveLix.taczcharms.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.NorveLix.taczcharms.TaczCharms;
import com.NorveLix.taczcharms.charm.CharmItemData;
import com.NorveLix.taczcharms.charm.GunCharmData;
import com.tacz.guns.GunMod;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CharmMessagesTest {
    private static final ResourceLocation BELL = new ResourceLocation("tacz_charms", "bell");
    private static final ResourceLocation CLOVER = new ResourceLocation("tacz_charms", "clover");
    private static final ResourceLocation UNKNOWN = new ResourceLocation("tacz_charms", "unknown");

    @BeforeAll
    static void start() {
        Main.start(new String[0]);
    }

    @BeforeEach
    void emptyWorld() {
        // Every slot is cleared, so stacks left by an earlier test cannot satisfy a later bind.
        for (int slot = 0; slot < inventory().f_35974_.size(); slot++) {
            inventory().m_6836_(slot, ItemStack.f_41583_);
        }
        drops().clear();
        setCreative(false);
        inventory().m_6836_(0, GunMod.GUN.get().create(GunMod.SAMPLE_GUN_ID, GunMod.SAMPLE_DISPLAY_ID));
    }

    private static Inventory inventory() {
        return Minecraft.m_91087_().f_91074_.m_150109_();
    }

    private static List<ItemStack> drops() {
        return Minecraft.m_91087_().m_91092_().getLevel().droppedItems;
    }

    private static void setCreative(boolean creative) {
        // Both the client player and the server player are switched, so the two sides agree on the
        // mode.
        Minecraft.m_91087_().f_91074_.setCreative(creative);
        Minecraft.m_91087_().m_91092_().getPlayer().setCreative(creative);
    }

    private static ItemStack charms(ResourceLocation id, int count) {
        ItemStack stack = TaczCharms.charm(id);
        stack.m_41764_(count);
        return stack;
    }

    /**
     * Every bind sends cube index 2, hit (0.1,0.2,0.3), normal (0,1,0) and offset (0,0.05,0),
     * which the first test reads back.
     */
    private static void bind(int gunSlot, int charmSlot, ResourceLocation charmId, String bone) {
        ModNetwork.sendToServer(new BindCharmMessage(gunSlot, charmSlot, charmId, GunMod.SAMPLE_DISPLAY_ID, bone, 2,
                new Vector3f(0.1F, 0.2F, 0.3F), new Vector3f(0, 1, 0), new Vector3f(0, 0.05F, 0)));
    }

    /**
     * Null when the gun in slot 0 carries no charm data.
     */
    private static ResourceLocation boundCharm() {
        return GunCharmData.get(inventory().m_8020_(0)).map(GunCharmData::charmId).orElse(null);
    }

    @Test
    void bindTakesOneCharmFromTheSlotAndStoresItOnTheGun() {
        inventory().m_6836_(5, charms(BELL, 2));
        bind(0, 5, BELL, "barrel");

        // Two charms go in and one is taken: the slot keeps 1 and the gun's stored stack has count
        // 1.
        assertEquals(1, inventory().m_8020_(5).m_41613_());
        GunCharmData data = GunCharmData.get(inventory().m_8020_(0)).orElseThrow();
        assertEquals(BELL, data.charmId());
        assertEquals(1, data.charmStack().m_41613_());
        assertEquals("barrel", data.boneName());
        assertEquals(2, data.cubeIndex());
        assertEquals(GunMod.SAMPLE_DISPLAY_ID, data.displayId());
        assertEquals(new Vector3f(0.1F, 0.2F, 0.3F), data.localHit());
        assertEquals(new Vector3f(0, 0.05F, 0), data.localOffset());
    }

    @Test
    void unbindHandsTheCharmBack() {
        inventory().m_6836_(5, charms(BELL, 1));
        bind(0, 5, BELL, "barrel");
        ModNetwork.sendToServer(new UnbindCharmMessage(0));

        assertEquals(null, boundCharm());
        // The bind emptied slot 5, so the bell comes back in slot 1, the first empty slot after
        // the gun.
        assertEquals(BELL, CharmItemData.getCharmId(inventory().m_8020_(1)).orElseThrow());
    }

    @Test
    void bindsThatFailACheckChangeNothing() {
        inventory().m_6836_(5, charms(BELL, 1));
        // Gun slots -1 and 36 lie outside the 36 main slots, and so does charm slot 36 below.
        bind(-1, 5, BELL, "barrel");
        bind(36, 5, BELL, "barrel");
        bind(0, 36, BELL, "barrel");
        // Unknown bones are refused. "division" fails while "division_mount" passes further down,
        // so a matching prefix is not enough.
        bind(0, 5, BELL, "left_hand");
        bind(0, 5, BELL, "Right-Hand");
        bind(0, 5, BELL, "division");
        // CLOVER does not match the bell in slot 5, and slot 5 holds no gun.
        bind(0, 5, CLOVER, "barrel");
        bind(5, 5, BELL, "barrel");
        ModNetwork.sendToServer(new UnbindCharmMessage(40));

        // None of these attempts bound anything or used up the bell.
        assertEquals(null, boundCharm());
        assertEquals(1, inventory().m_8020_(5).m_41613_());
        bind(0, 5, BELL, "division_mount");
        assertEquals(BELL, boundCharm());
    }

    @Test
    void survivalReplaceHandsTheOldCharmBackOrDropsItWhenTheInventoryIsFull() {
        inventory().m_6836_(5, charms(BELL, 1));
        inventory().m_6836_(6, charms(CLOVER, 2));
        bind(0, 5, BELL, "barrel");
        // A survival replace takes one clover (2 down to 1) and returns the bell to slot 1.
        bind(0, 6, CLOVER, "barrel");
        assertEquals(CLOVER, boundCharm());
        assertEquals(BELL, CharmItemData.getCharmId(inventory().m_8020_(1)).orElseThrow());

        // Full: the bell slot keeps one after the bind, the clover stack has no room.
        inventory().m_8020_(1).m_41764_(2);
        inventory().m_8020_(6).m_41764_(16);
        // Every empty slot gets 16 unknown charms, so no slot is free either.
        for (int slot = 0; slot < 36; slot++) {
            if (inventory().m_8020_(slot).m_41619_()) {
                inventory().m_6836_(slot, charms(UNKNOWN, 16));
            }
        }
        // Binding from slot 1 takes one of its two bells, so slot 1 does not open up.
        bind(0, 1, BELL, "barrel");
        assertEquals(BELL, boundCharm());
        assertEquals(1, drops().size());
        // The replaced clover is dropped as a single item.
        assertEquals(CLOVER, CharmItemData.getCharmId(drops().get(0)).orElseThrow());
    }

    @Test
    void creativeBindsACatalogCharmWithoutOneAndDiscardsTheReplacedOne() {
        setCreative(true);
        // Slot -1 names no source slot; in creative a catalog charm is bound anyway.
        bind(0, -1, BELL, "barrel");
        bind(0, -1, CLOVER, "barrel");
        assertEquals(CLOVER, boundCharm());
        // Neither bind used or returned a charm: the slots after the gun stay empty and nothing
        // drops, so the replaced bell is discarded.
        assertTrue(inventory().f_35974_.stream().skip(1).allMatch(ItemStack::m_41619_));
        assertTrue(drops().isEmpty());

        // An id outside the catalog still needs the charm in the inventory.
        bind(0, -1, UNKNOWN, "barrel");
        // With no such charm in the inventory, UNKNOWN is refused and the clover stays bound.
        assertEquals(CLOVER, boundCharm());

        ModNetwork.sendToServer(new UnbindCharmMessage(0));
        // Unbinding in creative still hands the clover back, into slot 1.
        assertEquals(CLOVER, CharmItemData.getCharmId(inventory().m_8020_(1)).orElseThrow());
    }

    @Test
    void loadRecoversTheCharmIdFromEitherCopy() {
        GunCharmData data = new GunCharmData(TaczCharms.charm(BELL), GunMod.SAMPLE_DISPLAY_ID, "barrel", 1,
                new Vector3f(1, 2, 3), new Vector3f(0, 0, 1), new Vector3f());
        // The save holds the id twice: charm_id at the top level and CharmId under item, then tag.
        CompoundTag withoutTopLevelId = data.save();
        withoutTopLevelId.m_128473_("charm_id");
        assertEquals(BELL, GunCharmData.load(withoutTopLevelId).orElseThrow().charmId());

        CompoundTag withoutItemId = data.save();
        // Removes only the copy nested under item, then tag.
        withoutItemId.m_128469_("item").m_128469_("tag").m_128473_("CharmId");
        GunCharmData loaded = GunCharmData.load(withoutItemId).orElseThrow();
        assertEquals(BELL, CharmItemData.getCharmId(loaded.charmStack()).orElseThrow());
        // The other fields load as saved.
        assertEquals(new Vector3f(1, 2, 3), loaded.localHit());

        withoutItemId.m_128473_("charm_id");
        // With both copies gone, load returns empty.
        assertFalse(GunCharmData.load(withoutItemId).isPresent());
    }
}
