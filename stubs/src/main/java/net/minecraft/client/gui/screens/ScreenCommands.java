// The host's screen commands of DESIGN.md (refit, close, move, click, scroll, key) and the stand-in
// mouse position in GUI pixels.
package net.minecraft.client.gui.screens;

import java.io.PrintStream;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.gui.GunRefitScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.world.item.ItemStack;

/**
 * Registers host commands: move and click set the shared mouse position that frames draw at;
 * click, scroll and key go to the open screen and report whether it handled them; refit opens only
 * for a held gun.
 */
public final class ScreenCommands {
    public static double mouseX;
    public static double mouseY;

    private ScreenCommands() {
    }

    public static void register() {
        Main.COMMANDS.put("refit", (words, out) -> {
            ItemStack held = Minecraft.m_91087_().f_91074_.m_21205_();
            if (IGun.getIGunOrNull(held) == null) {
                out.println("no refit screen: the held stack is not a gun (" + held + ")");
                return;
            }
            Minecraft.m_91087_().m_91152_(new GunRefitScreen());
            out.println("opened refit screen for " + held);
        });
        Main.COMMANDS.put("close", (words, out) -> {
            Minecraft.m_91087_().m_91152_(null);
            out.println("screen closed");
        });
        Main.COMMANDS.put("move", (words, out) -> {
            mouseX = Double.parseDouble(words[1]);
            mouseY = Double.parseDouble(words[2]);
            out.println("mouse at " + words[1] + " " + words[2]);
        });
        Main.COMMANDS.put("click", (words, out) -> {
            mouseX = Double.parseDouble(words[1]);
            mouseY = Double.parseDouble(words[2]);
            int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
            report(out, "click", screen() != null && screen().m_6375_(mouseX, mouseY, button));
        });
        Main.COMMANDS.put("scroll", (words, out) -> {
            double x = Double.parseDouble(words[1]);
            double y = Double.parseDouble(words[2]);
            report(out, "scroll", screen() != null && screen().m_6050_(x, y, Double.parseDouble(words[3])));
        });
        Main.COMMANDS.put("key", (words, out) ->
                report(out, "key", screen() != null && screen().m_7933_(Integer.parseInt(words[1]), 0, 0)));
    }

    private static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    private static void report(PrintStream out, String what, boolean handled) {
        out.println(what + (handled ? " handled" : " not handled") + "; screen " + (screen() == null ? "none" : "open"));
    }
}
