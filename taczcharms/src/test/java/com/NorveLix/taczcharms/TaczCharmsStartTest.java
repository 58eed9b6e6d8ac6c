/*
 * Starts the client and checks the charm tab through the text command interface: its entries must
 * list every catalog id in catalog order. Picking an entry must copy it into an inventory slot,
 * and an index past the end must pick nothing.
 */
package com.NorveLix.taczcharms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.NorveLix.taczcharms.charm.CharmCatalog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class TaczCharmsStartTest {
    @Test
    void theTabListsEveryCatalogCharmAndPickCopiesOneIntoTheInventory() {
        Main.start(new String[0]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        Main.execute("tabs", out);
        String tabs = bytes.toString(StandardCharsets.UTF_8);
        assertTrue(tabs.contains("tab tacz_charms:main \"TACZ Charms\""), tabs);
        for (int i = 0; i < CharmCatalog.IDS.size(); i++) {
            // Each entry is matched with its index and a two-space indent, so the tab order must
            // equal CharmCatalog.IDS exactly.
            assertTrue(tabs.contains("  " + i + " tacz_charms:tacz_charm 1 {CharmId:\"" + CharmCatalog.IDS.get(i) + "\"}"), tabs);
        }

        // Picks entry 1 into slot 3. The assertion reads the CharmId tag back from that slot's
        // stack and expects the second catalog id.
        Main.execute("pick tacz_charms:main 1 3", out);
        assertEquals(CharmCatalog.IDS.get(1).toString(),
                Minecraft.m_91087_().f_91074_.m_150109_().m_8020_(3).m_41783_().m_128461_("CharmId"));
        // Clearing the buffer makes the next check see only this command's output.
        bytes.reset();
        // IDS.size() is one past the last index, so the command reports nothing picked and slot 4
        // stays empty.
        Main.execute("pick tacz_charms:main " + CharmCatalog.IDS.size() + " 4", out);
        assertTrue(bytes.toString(StandardCharsets.UTF_8).startsWith("nothing picked"));
        assertTrue(Minecraft.m_91087_().f_91074_.m_150109_().m_8020_(4).m_41619_());
    }
}
