/*
 * Carries a client request to take the charm off the gun in one inventory slot. The server checks
 * the sender, the slot range and that the stack is a gun, then removes its GunCharmData. The charm
 * goes back through BindCharmMessage.giveOrDrop, and unlike a creative replacement it is returned
 * in every case.
 */
package com.NorveLix.taczcharms.network;

import com.NorveLix.taczcharms.charm.GunCharmData;
import com.tacz.guns.api.item.IGun;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record UnbindCharmMessage(int gunSlot) {
    public static void encode(UnbindCharmMessage message, FriendlyByteBuf buf) {
        buf.m_130130_(message.gunSlot);
    }

    public static UnbindCharmMessage decode(FriendlyByteBuf buf) {
        return new UnbindCharmMessage(buf.m_130242_());
    }

    public static void handle(UnbindCharmMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player == null) {
            return;
        }
        Inventory inventory = player.m_150109_();
        // Same bounds rule as BindCharmMessage.validSlot, written inline.
        if (message.gunSlot < 0 || message.gunSlot >= inventory.f_35974_.size()) {
            return;
        }

        ItemStack gunStack = inventory.m_8020_(message.gunSlot);
        if (IGun.getIGunOrNull(gunStack) == null) {
            return;
        }

        // A gun without a charm yields an empty result, so nothing is given back, but m_6596_
        // still runs below.
        GunCharmData.remove(gunStack).ifPresent(stack -> {
            BindCharmMessage.giveOrDrop(player, stack);
        });
        inventory.m_6596_();
    }
}
