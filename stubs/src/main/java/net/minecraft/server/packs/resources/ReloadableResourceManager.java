// Stand-in for Minecraft's client resource manager: the assets/ folders of the mods on the class
// path, then the folder packs added at run time, and the listeners run on each reload.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

public final class ReloadableResourceManager implements ResourceManager {
    private final List<Path> packs = new ArrayList<>();
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    /** Packs are the assets/ folders of the class path, in class path order. */
    public ReloadableResourceManager(ClassLoader loader) {
        try {
            for (URL url : Collections.list(loader.getResources("assets"))) {
                packs.add(pathOf(url.toURI()));
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list class path packs", e);
        }
    }

    /** The path a class path URL names, opening a jar's file system when needed. */
    public static Path pathOf(URI uri) throws IOException {
        if ("jar".equals(uri.getScheme())) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                // already open
            }
        }
        return Path.of(uri);
    }

    /** Adds a folder pack (assets/... inside) above the others. */
    public void addFolderPack(Path folder) {
        packs.add(folder.resolve("assets"));
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Loads the language files, then runs every listener. */
    public void reload() {
        Map<String, String> translations = new HashMap<>();
        // Only en_us is read, and the listing keeps just the top pack's file for each namespace,
        // so a higher pack's file hides every key of a lower one; Minecraft merges the language
        // files of all packs and also loads the selected language over en_us.
        for (ResourceManager.Resource resource : m_214159_("lang", id -> id.m_135815_().equals("lang/en_us.json")).values()) {
            try (Reader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
                translations.putAll(new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Language.getInstance().replace(translations);
        // Listeners run one after another on the calling thread; Minecraft's reload runs each
        // listener's preparation on a background executor and its apply on the main thread.
        listeners.forEach(listener -> listener.reload(this));
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            Path file = packs.get(i).resolve(id.m_135827_()).resolve(id.m_135815_());
            if (Files.isRegularFile(file)) {
                return Optional.of(() -> Files.newInputStream(file));
            }
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Path pack : packs) {
            if (!Files.isDirectory(pack)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(pack)) {
                for (Path namespace : namespaces.toList()) {
                    Path root = namespace.resolve(folder);
                    if (!Files.isDirectory(root)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(root)) {
                        files.filter(Files::isRegularFile).forEach(file -> {
                            String path = namespace.relativize(file).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.m_135820_(namespace.getFileName().toString().replace("/", "") + ":" + path);
                            if (id != null && filter.test(id)) {
                                found.put(id, () -> Files.newInputStream(file));
                            }
                        });
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }

    public ProfilerFiller profiler() {
        return ProfilerFiller.EMPTY;
    }
}
