/*
 * Lets client code read a gun index's displayId field by casting a ClientGunIndex to this
 * interface.
 */
package com.NorveLix.taczcharms.mixin.client;

import com.tacz.guns.client.resource.index.ClientGunIndex;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ClientGunIndex.class, remap = false)
public interface ClientGunIndexAccessor {
    /**
     * The field name is used as written, since remap is disabled for this TACZ target.
     */
    @Accessor(value = "displayId")
    ResourceLocation taczCharms$getDisplayId();
}
