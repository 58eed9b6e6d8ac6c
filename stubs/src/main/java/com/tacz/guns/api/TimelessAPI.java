// Stand-in for the gun mod's TimelessAPI: the client-side look-ups of gun displays and indexes.
package com.tacz.guns.api;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.ClientAssetsManager;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientGunIndex;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    private TimelessAPI() {
    }

    /** The display the gun stack names; empty for a stack that is no gun or a display that is absent. */
    public static Optional<GunDisplayInstance> getGunDisplay(ItemStack stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        return gun == null ? Optional.empty() : ClientAssetsManager.INSTANCE.getGunDisplayInstance(gun.getGunDisplayId(stack));
    }

    public static Optional<ClientGunIndex> getClientGunIndex(ResourceLocation gunId) {
        return ClientAssetsManager.INSTANCE.getClientGunIndex(gunId);
    }
}
