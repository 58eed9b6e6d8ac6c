// Stand-in for FML's mod loading: finds every @Mod class in the class path roots that hold a
// META-INF/mods.toml, constructs each with its own mod event bus current, then fires registration,
// common setup, client setup and the client reload-listener event, and loads client configs.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.file.FileConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";
    private final Map<String, EventBus> modBuses = new LinkedHashMap<>();

    /** Constructs every mod found through the loader and runs the loading events in order. */
    public void load(ClassLoader loader, ReloadableResourceManager resources, Path gameDir) {
        Map<String, String> mods = findMods(loader);
        for (Map.Entry<String, String> mod : mods.entrySet()) {
            EventBus bus = new EventBus();
            // A second @Mod class with the same id replaces the first one's bus here, so the first
            // mod gets no later events; FML instead rejects duplicate mod ids.
            modBuses.put(mod.getValue(), bus);
            ModList.get().add(mod.getValue());
            FMLJavaModLoadingContext.setCurrent(new FMLJavaModLoadingContext(bus));
            ModLoadingContext.get().setActiveModId(mod.getValue());
            try {
                Class.forName(mod.getKey(), true, loader).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Loading stops at the first mod that fails to construct; FML instead gathers
                // loading errors and reports them together.
                throw new IllegalStateException("Failed to construct mod " + mod.getValue(), e);
            } finally {
                FMLJavaModLoadingContext.setCurrent(null);
            }
            LOGGER.info("Constructed mod {} ({})", mod.getValue(), mod.getKey());
        }
        ForgeRegistry.all().forEach(registry -> postAll(new RegisterEvent(registry.getRegistryKey())));
        List<FMLCommonSetupEvent> setups = new ArrayList<>();
        modBuses.values().forEach(bus -> {
            FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
            bus.post(setup);
            setups.add(setup);
        });
        setups.forEach(FMLCommonSetupEvent::runQueuedWork);
        postAll(new FMLClientSetupEvent());
        postAll(new RegisterClientReloadListenersEvent(resources));
        loadClientConfigs(gameDir.resolve("config"));
    }

    private void postAll(Event event) {
        modBuses.values().forEach(bus -> bus.post(event));
    }

    private static void loadClientConfigs(Path configDir) {
        for (ModConfig config : ModLoadingContext.get().configs()) {
            Path file = configDir.resolve(config.fileName());
            // Only CLIENT configs are read here, and a missing file is skipped; Forge also loads
            // COMMON configs, writes a file with default values when none exists and fires
            // ModConfigEvent.Loading, none of which happens in this stub.
            if (config.type() == ModConfig.Type.CLIENT && Files.isRegularFile(file)) {
                try (FileConfig toml = FileConfig.of(file)) {
                    toml.load();
                    config.spec().acceptConfig(toml);
                }
                LOGGER.info("Loaded config {}", file);
            }
        }
    }

    /** @Mod classes by class name, read with ASM so nothing is loaded before construction. */
    private static Map<String, String> findMods(ClassLoader loader) {
        Map<String, String> mods = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                Path root = ReloadableResourceManager.pathOf(url.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                        try (InputStream in = Files.newInputStream(file)) {
                            readModAnnotation(in.readAllBytes(), mods);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return mods;
    }

    private static void readModAnnotation(byte[] bytes, Map<String, String> mods) {
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            private String className;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                className = name.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!MOD_ANNOTATION.equals(descriptor)) {
                    return null;
                }
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        mods.put(className, (String) value);
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
