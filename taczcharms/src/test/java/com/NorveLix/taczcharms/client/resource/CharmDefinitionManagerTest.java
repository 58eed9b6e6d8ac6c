/*
 * Starts the client and checks that the shipped bell and clover definitions reach
 * CharmDefinitionManager.INSTANCE with their model, texture and layout.
 */
package com.NorveLix.taczcharms.client.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.NorveLix.taczcharms.charm.CharmCatalog;
import com.NorveLix.taczcharms.charm.CharmDefinition;
import com.NorveLix.taczcharms.charm.CharmModelLayout;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class CharmDefinitionManagerTest {
    @Test
    void theStartLoadsTheShippedDefinitionsThroughTheRegisteredListener() {
        // The start runs the registered reload listener, which fills INSTANCE.
        Main.start(new String[0]);
        // Catalog order matters: index 0 must be the bell and index 1 the clover.
        CharmDefinition bell = CharmDefinitionManager.INSTANCE.get(CharmCatalog.IDS.get(0)).orElseThrow();
        CharmDefinition clover = CharmDefinitionManager.INSTANCE.get(CharmCatalog.IDS.get(1)).orElseThrow();
        assertEquals(new ResourceLocation("tacz_charms", "charm/bell"), bell.model());
        assertEquals(CharmModelLayout.ROD_DOUBLE_RING, bell.layout());
        assertEquals(new ResourceLocation("tacz_charms", "charm/clover"), clover.texture());
        // The clover's layout must not be layered.
        assertFalse(clover.layout().isLayered());
    }
}
