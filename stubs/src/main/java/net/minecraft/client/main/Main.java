// Stand-in for Minecraft's client entry point: the start of DESIGN.md (mod loading, the world,
// then commands read one a line from standard input).
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistry;

/**
 * Unlike Minecraft's Main, which opens the game window, this one sets up the game and then runs
 * text commands read from standard input until quit or end of input.
 */
public final class Main {
    /** A command gets its words (the name first) and prints what it did. */
    public interface Command {
        void run(String[] words, PrintStream out);
    }

    /** Every command by name; the parts of the host add theirs. */
    public static final Map<String, Command> COMMANDS = new LinkedHashMap<>();
    public static ReloadableResourceManager resources;

    private Main() {
    }

    public static void main(String[] args) {
        standin.launch.Launcher.launch(args, System.in, System.out);
    }

    /** The whole start inside the class loader that loaded this class. */
    public static void run(String[] args, InputStream in, PrintStream out) {
        start(args);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (!execute(line, out)) {
                    break;
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Loads the mods and makes the world; --mods marks stand-in mods loaded, --gameDir the run folder. */
    public static void start(String[] args) {
        List<String> list = Arrays.asList(args);
        // Each flag takes the next word; a flag given last is ignored, and the run folder defaults
        // to the current one.
        int mods = list.indexOf("--mods");
        if (mods >= 0 && mods + 1 < args.length) {
            Arrays.stream(args[mods + 1].split(",")).forEach(ModList.get()::add);
        }
        int gameDir = list.indexOf("--gameDir");
        Path dir = Path.of(gameDir >= 0 && gameDir + 1 < args.length ? args[gameDir + 1] : ".");
        new Minecraft();
        ClassLoader loader = Main.class.getClassLoader();
        resources = new ReloadableResourceManager(loader);
        // Registered before mods load, so a command put into COMMANDS during loading replaces a
        // built-in one of the same name.
        registerCommands();
        new ModLoader().load(loader, resources, dir);
        resources.reload();
        NetworkRegistry.joinWorld();
    }

    /** Runs one command line; false after quit. */
    public static boolean execute(String line, PrintStream out) {
        String[] words = line.trim().split("\\s+");
        // A blank line splits to one empty word and is skipped.
        if (words[0].isEmpty()) {
            return true;
        }
        if (words[0].equals("quit")) {
            return false;
        }
        Command command = COMMANDS.get(words[0]);
        if (command == null) {
            out.println("unknown command: " + words[0]);
            return true;
        }
        try {
            command.run(words, out);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            out.println("bad arguments for " + words[0] + ": " + e.getMessage());
        }
        return true;
    }

    private static Inventory inventory() {
        return Minecraft.m_91087_().f_91074_.m_150109_();
    }

    private static void registerCommands() {
        COMMANDS.put("tabs", (words, out) -> ForgeRegistry.of(Registries.f_279569_).entries().entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                    out.println("tab " + entry.getKey() + " \"" + entry.getValue().getDisplayName().getString() + "\"");
                    List<ItemStack> items = entry.getValue().getDisplayItems();
                    for (int i = 0; i < items.size(); i++) {
                        out.println("  " + i + " " + items.get(i));
                    }
                }));
        COMMANDS.put("pick", (words, out) -> {
            CreativeModeTab tab = ForgeRegistry.of(Registries.f_279569_).getValue(new ResourceLocation(words[1]));
            int index = Integer.parseInt(words[2]);
            int slot = Integer.parseInt(words[3]);
            List<ItemStack> items = tab == null ? List.of() : tab.getDisplayItems();
            if (tab == null || index < 0 || index >= items.size() || slot < 0 || slot >= inventory().f_35974_.size()) {
                out.println("nothing picked: no stack " + index + " in tab " + words[1] + " (" + items.size() + " stacks) for slot " + slot);
                return;
            }
            inventory().m_6836_(slot, items.get(index).m_41777_());
            out.println("picked " + items.get(index) + " into slot " + slot);
        });
        COMMANDS.put("mode", (words, out) -> {
            boolean creative = words[1].equals("creative");
            if (!creative && !words[1].equals("survival")) {
                throw new IllegalArgumentException("mode creative|survival");
            }
            Minecraft.m_91087_().f_91074_.setCreative(creative);
            Minecraft.m_91087_().m_91092_().getPlayer().setCreative(creative);
            out.println("game mode " + words[1]);
        });
        COMMANDS.put("select", (words, out) -> {
            int slot = Integer.parseInt(words[1]);
            if (slot < 0 || slot > 8) {
                throw new IllegalArgumentException("select 0-8");
            }
            inventory().f_35977_ = slot;
            out.println("selected slot " + slot + ": " + inventory().m_8020_(slot));
        });
        COMMANDS.put("inv", (words, out) -> {
            boolean any = false;
            for (int slot = 0; slot < inventory().f_35974_.size(); slot++) {
                if (!inventory().m_8020_(slot).m_41619_()) {
                    out.println("slot " + slot + " " + inventory().m_8020_(slot));
                    any = true;
                }
            }
            for (ItemStack dropped : Minecraft.m_91087_().m_91092_().getLevel().droppedItems) {
                out.println("dropped " + dropped);
                any = true;
            }
            if (!any) {
                out.println("inventory empty");
            }
        });
        COMMANDS.put("clear", (words, out) -> {
            int slot = Integer.parseInt(words[1]);
            inventory().m_6836_(slot, ItemStack.f_41583_);
            out.println("cleared slot " + slot);
        });
        COMMANDS.put("pack", (words, out) -> {
            resources.addFolderPack(Path.of(words[1]));
            resources.reload();
            out.println("added pack " + words[1] + " and reloaded");
        });
        COMMANDS.put("reload", (words, out) -> {
            resources.reload();
            out.println("reloaded");
        });
        net.minecraft.client.gui.screens.ScreenCommands.register();
        net.minecraft.client.renderer.GameRenderer.register();
    }
}
