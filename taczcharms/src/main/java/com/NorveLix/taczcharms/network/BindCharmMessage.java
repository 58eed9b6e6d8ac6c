/*
 * Carries a client request to attach a charm to a gun in the sender's inventory, together with
 * where it hangs (display id, bone name, cube index and three local vectors), and applies that
 * request on the server. encode and decode must handle the nine fields in the same order. handle
 * checks the sender, slots, bone and charm id. It then either builds a catalogued charm for
 * creative binding or takes one from the named charm slot, returns any charm the gun already had,
 * stores new GunCharmData on the gun and calls m_6596_ on the inventory. UnbindCharmMessage reuses
 * giveOrDrop to hand back removed charms.
 */
package com.NorveLix.taczcharms.network;

import com.NorveLix.taczcharms.TaczCharms;
import com.NorveLix.taczcharms.charm.CharmAnchorRules;
import com.NorveLix.taczcharms.charm.CharmCatalog;
import com.NorveLix.taczcharms.charm.CharmItemData;
import com.NorveLix.taczcharms.charm.GunCharmData;
import com.tacz.guns.api.item.IGun;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import org.joml.Vector3f;

public record BindCharmMessage(
        int gunSlot,
        int charmSlot,
        ResourceLocation charmId,
        ResourceLocation displayId,
        String boneName,
        int cubeIndex,
        Vector3f localHit,
        Vector3f localNormal,
        Vector3f localOffset
) {
    /**
     * Write order must mirror decode field for field, because nothing in the buffer marks which
     * value is which.
     */
    public static void encode(BindCharmMessage message, FriendlyByteBuf buf) {
        buf.m_130130_(message.gunSlot);
        buf.m_130130_(message.charmSlot);
        buf.m_130085_(message.charmId);
        buf.m_130085_(message.displayId);
        buf.m_130070_(message.boneName);
        buf.m_130130_(message.cubeIndex);
        writeVector(buf, message.localHit);
        writeVector(buf, message.localNormal);
        writeVector(buf, message.localOffset);
    }

    /**
     * Relies on Java evaluating constructor arguments left to right, so the reads match encode's
     * write order.
     */
    public static BindCharmMessage decode(FriendlyByteBuf buf) {
        return new BindCharmMessage(
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130281_(),
                buf.m_130281_(),
                buf.m_130277_(),
                buf.m_130242_(),
                readVector(buf),
                readVector(buf),
                readVector(buf)
        );
    }

    /**
     * Runs through consumerMainThread as registered in ModNetwork. Any failed check returns
     * silently, before either stack is touched.
     */
    public static void handle(BindCharmMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player == null) {
            return;
        }
        Inventory inventory = player.m_150109_();
        // Ignored bones are rejected before the gun is looked up, and a null charm id stops the
        // request outright.
        if (!validSlot(message.gunSlot, inventory)
                || CharmAnchorRules.isIgnoredBone(message.boneName)
                || message.charmId == null) {
            return;
        }

        ItemStack gunStack = inventory.m_8020_(message.gunSlot);
        if (IGun.getIGunOrNull(gunStack) == null) {
            return;
        }

        // On the creative path charmSlot is never read, so it may hold any value.
        boolean creativeBinding = canBindWithoutInventory(player.m_7500_(), message.charmId);
        ItemStack boundCharm;
        if (creativeBinding) {
            boundCharm = TaczCharms.charm(message.charmId);
        } else {
            if (!validSlot(message.charmSlot, inventory)) {
                return;
            }
            ItemStack charmStack = inventory.m_8020_(message.charmSlot);
            // An empty or different charm id in the slot rejects the request, so the stack's
            // contents must match the id being bound.
            if (CharmItemData.getCharmId(charmStack).filter(message.charmId::equals).isEmpty()) {
                return;
            }
            boundCharm = charmStack.m_255036_(1);
            charmStack.m_41774_(1);
        }

        // A charm replaced in creative mode is discarded instead of returned
        GunCharmData.remove(gunStack).ifPresent(old -> {
            if (!creativeBinding) {
                giveOrDrop(player, old);
            }
        });
        // The old data was removed just above, so the gun ends up holding exactly this one charm.
        GunCharmData.set(gunStack, new GunCharmData(
                boundCharm,
                message.displayId,
                message.boneName,
                message.cubeIndex,
                message.localHit,
                message.localNormal,
                message.localOffset
        ));
        // Reached only on the success path, after both the gun stack and the charm stack have
        // changed.
        inventory.m_6596_();
    }

    // Creative players may bind any catalogued charm without holding one
    static boolean canBindWithoutInventory(boolean creative, ResourceLocation charmId) {
        return creative && CharmCatalog.contains(charmId);
    }

    /**
     * Bounds come from the size of inventory.f_35974_, so m_8020_ is only called with an index
     * inside that list.
     */
    private static boolean validSlot(int slot, Inventory inventory) {
        return slot >= 0 && slot < inventory.f_35974_.size();
    }

    /**
     * Called when a replaced or unbound charm leaves a gun. m_36176_ runs only when m_36054_
     * returns false.
     */
    static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
    }

    /**
     * Writes x, y, z; readVector reads them back in the same order.
     */
    private static void writeVector(FriendlyByteBuf buf, Vector3f vector) {
        buf.writeFloat(vector.x);
        buf.writeFloat(vector.y);
        buf.writeFloat(vector.z);
    }

    private static Vector3f readVector(FriendlyByteBuf buf) {
        return new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat());
    }
}
