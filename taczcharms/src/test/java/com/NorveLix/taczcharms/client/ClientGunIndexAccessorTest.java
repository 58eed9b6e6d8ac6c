package com.NorveLix.taczcharms.client;

import com.NorveLix.taczcharms.mixin.client.ClientGunIndexAccessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tacz.guns.client.resource.index.ClientGunIndex;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

import standin.launch.Launcher;

class ClientGunIndexAccessorTest {
    @Test
    void theAccessorReadsTheDisplayIdOfTheIndex() throws Exception {
        Object read = Launcher.boot().loadClass(InLoader.class.getName()).getMethod("displayId").invoke(null);
        assertEquals("tacz:sample_rifle_display", read);
    }

    /** Runs inside the launcher's loader, where Mixin has applied the accessor (outside the mixin package, which Mixin keeps to itself). */
    public static final class InLoader {
        public static String displayId() {
            ClientGunIndex index = new ClientGunIndex(new ResourceLocation("tacz", "sample_rifle_display"), null);
            return ((ClientGunIndexAccessor) (Object) index).taczCharms$getDisplayId().toString();
        }
    }
}
