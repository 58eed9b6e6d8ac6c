// Stand-in for the gun mod's ClientGunIndex: a gun's client entry, naming its default display.
package com.tacz.guns.client.resource.index;

import com.tacz.guns.client.resource.GunDisplayInstance;

import net.minecraft.resources.ResourceLocation;

public class ClientGunIndex {
    private final ResourceLocation displayId;
    private final GunDisplayInstance defaultDisplay;

    public ClientGunIndex(ResourceLocation displayId, GunDisplayInstance defaultDisplay) {
        this.displayId = displayId;
        this.defaultDisplay = defaultDisplay;
    }

    public GunDisplayInstance getDefaultDisplay() {
        return defaultDisplay;
    }
}
