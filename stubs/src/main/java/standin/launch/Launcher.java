// Stand-in for the mod launcher's part: boots Mixin with its own service, adds the mixin configs the mods'
// manifests name (MixinConfigs), moves Mixin to its default phase and builds the one transforming loader.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.Manifest;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
    static volatile ClassLoader loader;

    private Launcher() {
    }

    /** Boots Mixin once per JVM and returns the transforming class loader. */
    public static synchronized ClassLoader boot() {
        if (loader != null) {
            return loader;
        }
        System.setProperty("mixin.service", StandinMixinService.class.getName());
        MixinBootstrap.init();
        // The side is always client in this stub, whereas a real launcher sets it from the
        // distribution it runs.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Set<String> configs = mixinConfigs(Launcher.class.getClassLoader());
        for (String config : configs) {
            Mixins.addConfiguration(config);
        }
        LoggerFactory.getLogger("Launcher").info("Mixin configs: {}", String.join(", ", configs));
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        StandinMixinService service = (StandinMixinService) MixinService.getService();
        loader = new TransformingClassLoader(service.transformerFactory().createTransformer(),
                Launcher.class.getClassLoader());
        return loader;
    }

    /** Boots, then runs the host's start, net.minecraft.client.main.Main.run, inside the transforming loader. */
    public static void launch(String[] args, InputStream in, PrintStream out) {
        ClassLoader cl = boot();
        Thread.currentThread().setContextClassLoader(cl);
        try {
            // This stub's host start is a run method taking streams, unlike Minecraft's client
            // Main, which offers main(String[]).
            Class.forName("net.minecraft.client.main.Main", true, cl)
                    .getMethod("run", String[].class, InputStream.class, PrintStream.class)
                    .invoke(null, args, in, out);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Set<String> mixinConfigs(ClassLoader cl) {
        Set<String> configs = new LinkedHashSet<>();
        try {
            // This stub reads every manifest on the class path, not only those of mod files as
            // Forge does.
            Enumeration<URL> manifests = cl.getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                try (InputStream in = manifests.nextElement().openStream()) {
                    String value = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (value != null) {
                        for (String name : value.split(",")) {
                            if (!name.isBlank()) {
                                configs.add(name.trim());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return configs;
    }
}
