// Stand-in for Minecraft's PreparableReloadListener, run at once instead of in stages.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager resourceManager);
}
