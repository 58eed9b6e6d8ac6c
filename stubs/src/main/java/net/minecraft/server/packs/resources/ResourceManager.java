// Stand-in for Minecraft's ResourceManager: files under assets/<namespace>/ of every pack, the
// last pack winning.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** getResource: the file "namespace:path" from the top pack that has it. */
    Optional<Resource> m_213713_(ResourceLocation id);

    /** listResources: every file under namespace:folder whose id passes the filter. */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter);

    interface Resource {
        /** open. */
        InputStream m_215507_() throws IOException;
    }
}
