package com.NorveLix.taczcharms.client.render;

import com.NorveLix.taczcharms.TaczCharms;
import com.NorveLix.taczcharms.TaczCharmsConfig;
import com.NorveLix.taczcharms.network.BindCharmMessage;
import com.NorveLix.taczcharms.network.ModNetwork;
import com.electronwill.nightconfig.core.Config;
import com.tacz.guns.GunMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/** Loaded inside the launcher's loader: adds test commands to the stand-in client before it starts. */
public final class CharmTestCommands {
    private CharmTestCommands() {
    }

    public static void install() {
        // bind <gun slot> <charm slot> <charm id> <bone> <hit x y z>: the bind the refit screen sends, bottom face hit.
        Main.COMMANDS.put("bind", (w, out) -> ModNetwork.sendToServer(new BindCharmMessage(Integer.parseInt(w[1]),
                Integer.parseInt(w[2]), new ResourceLocation(w[3]), GunMod.SAMPLE_DISPLAY_ID, w[4], 0,
                new Vector3f(Float.parseFloat(w[5]), Float.parseFloat(w[6]), Float.parseFloat(w[7])),
                new Vector3f(0, -1, 0), new Vector3f())));
        // give <slot> <charm id>: a charm stack of any id.
        Main.COMMANDS.put("give", (w, out) -> Minecraft.m_91087_().f_91074_.m_150109_()
                .m_6836_(Integer.parseInt(w[1]), TaczCharms.charm(new ResourceLocation(w[2]))));
        // config <key>=<true|false>...: the client config as the host takes it from an edited file.
        Main.COMMANDS.put("config", (w, out) -> {
            Config config = Config.inMemory();
            for (int i = 1; i < w.length; i++) {
                config.set(w[i].split("=")[0], Boolean.parseBoolean(w[i].split("=")[1]));
            }
            TaczCharmsConfig.SPEC.acceptConfig(config);
        });
    }
}
