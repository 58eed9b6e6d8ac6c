// Stand-in for Minecraft's ItemRenderer: draws a stack whose item model has the parent
// builtin/entity through the item's custom renderer; other item models are not rebuilt.
package net.minecraft.client.renderer.entity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;

public class ItemRenderer {
    private static final String BUILTIN_ENTITY = "minecraft:builtin/entity";

    /** renderStatic without an entity or level. */
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay,
            PoseStack poseStack, MultiBufferSource buffer) {
        // Only the model file's own parent is read, not a chain of parents as Minecraft's model
        // baking follows, and items with other models draw nothing.
        if (stack.m_41619_() || !builtinEntity(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))) {
            return;
        }
        BlockEntityWithoutLevelRenderer renderer = IClientItemExtensions.of(stack.m_41720_()).getCustomRenderer();
        if (renderer == null) {
            return;
        }
        // Only the -0.5 offset is applied; Minecraft also applies the model's display transform
        // for the context before it.
        poseStack.m_85836_();
        poseStack.m_252880_(-0.5F, -0.5F, -0.5F);
        renderer.m_108829_(stack, context, poseStack, buffer, light, overlay);
        poseStack.m_85849_();
    }

    /** Whether assets/<ns>/models/item/<path>.json names builtin/entity as its parent. */
    private static boolean builtinEntity(ResourceLocation item) {
        if (item == null) {
            return false;
        }
        ResourceLocation model = new ResourceLocation(item.m_135827_(), "models/item/" + item.m_135815_() + ".json");
        Optional<ResourceManager.Resource> resource = Main.resources.m_213713_(model);
        if (resource.isEmpty()) {
            return false;
        }
        try (Reader reader = new InputStreamReader(resource.get().m_215507_(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            return json.has("parent") && BUILTIN_ENTITY.equals(json.get("parent").getAsString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
