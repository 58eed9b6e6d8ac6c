/*
 * Drives CharmInventoryPicker on a 427x240 screen with a recording GuiGraphics and checks the
 * resulting draw strings. Each test fills the player's inventory with charms, then checks
 * rendering, scroll clamping and how clicks are consumed, closed or passed on. The client is
 * started once for the class, so every test first resets the picker, switches to survival and
 * empties every slot.
 */
package com.NorveLix.taczcharms.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.NorveLix.taczcharms.TaczCharms;
import com.NorveLix.taczcharms.charm.CharmCatalog;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.RecordingBufferSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The picker on a 427x240 screen: buttons at y 212, so the panel ends at y 208 and starts at x 12. */
class CharmInventoryPickerTest {
    private static final int W = 427;
    private static final int H = 240;

    @BeforeAll
    static void start() {
        Main.start(new String[0]);
    }

    @BeforeEach
    void charms() {
        // The client and its inventory are shared across tests, so this reset keeps one test's
        // charms and scroll position from leaking into the next.
        CharmInventoryPicker.reset();
        Minecraft.m_91087_().f_91074_.setCreative(false);
        for (int slot = 0; slot < inventory().f_35974_.size(); slot++) {
            inventory().m_6836_(slot, ItemStack.f_41583_);
        }
    }

    private static Inventory inventory() {
        return Minecraft.m_91087_().f_91074_.m_150109_();
    }

    private static void fill(int count) {
        for (int slot = 0; slot < count; slot++) {
            // Even slots get the first catalog id and odd slots the second.
            inventory().m_6836_(slot, TaczCharms.charm(CharmCatalog.IDS.get(slot % 2)));
        }
    }

    private static List<String> draws() {
        GuiGraphics graphics = new GuiGraphics(new RecordingBufferSource());
        // Renders with the mouse at (0, 0), off the panel, so no hover state affects the recorded
        // draws.
        CharmInventoryPicker.render(graphics, W, H, 0, 0);
        return graphics.draws();
    }

    private static long items(List<String> draws) {
        return draws.stream().filter(line -> line.startsWith("item ")).count();
    }

    @Test
    void rowsScrollOneAtATimeWithinTheLastPage() {
        fill(8);
        CharmInventoryPicker.toggle();
        List<String> draws = draws();
        // 8 entries: 6 rows of 22 under an 18 pixel header, panel from y 50; the first icon at y 75.
        assertEquals(6, items(draws));
        // The panel fill spans x 12 to 210 and y 50 to 208. The first icon is expected seven draw
        // commands after it.
        assertTrue(draws.contains("fill 12 50 210 208 #AF222222"), draws.toString());
        assertTrue(draws.get(draws.indexOf("fill 12 50 210 208 #AF222222") + 7).startsWith("item tacz_charms:tacz_charm {CharmId:\"tacz_charms:bell\"} 16 75"), draws.toString());
        // Thumb 99 of the 132 pixel track, at the top.
        assertTrue(draws.contains("fill 205 72 207 171 #FF8D9AA8"), draws.toString());

        // A scroll outside the panel returns false so the screen can handle it.
        assertFalse(CharmInventoryPicker.mouseScrolled(300, 100, -1, W, H), "outside the panel");
        // Five scrolls of -3 overshoot the end. The position is clamped at row 2, since 8 entries
        // minus 6 visible rows leaves 2, so the thumb sits at y 105, the full 33 pixels of travel
        // (132 track minus 99 thumb) below 72.
        for (int i = 0; i < 5; i++) {
            assertTrue(CharmInventoryPicker.mouseScrolled(100, 100, -3, W, H));
        }
        assertTrue(draws().contains("fill 205 105 207 204 #FF8D9AA8"), "clamped to the last page (2)");
        // One row up from 2 is row 1, half the travel, which puts the thumb at y 88.
        CharmInventoryPicker.mouseScrolled(100, 100, 1, W, H);
        assertTrue(draws().contains("fill 205 88 207 187 #FF8D9AA8"), "one row back up");

        // Emptying slots 7 and 6 leaves 6 entries, which all fit. The picker then refuses to
        // scroll.
        inventory().m_6836_(7, ItemStack.f_41583_);
        inventory().m_6836_(6, ItemStack.f_41583_);
        assertEquals(6, items(draws()), "six entries left: no scrolling");
        assertFalse(CharmInventoryPicker.mouseScrolled(100, 100, -1, W, H));
    }

    @Test
    void clicksOutsideTheRowsCloseOrSwallow() {
        fill(2);
        // 2 entries: panel 138..208, rows at 160 and 182.
        CharmInventoryPicker.toggle();
        // A left click inside the panel but below the last row returns true without closing the
        // panel.
        assertTrue(CharmInventoryPicker.mouseClicked(20, 206, 0, W, H), "the bottom padding is swallowed");
        assertEquals(2, items(draws()), "and keeps the panel open");
        // A right click on a row returns false and is not handled by the picker.
        assertFalse(CharmInventoryPicker.mouseClicked(20, 170, 1, W, H), "only left clicks");

        // A header click closes the panel, and a closed panel records no draws.
        assertTrue(CharmInventoryPicker.mouseClicked(20, 145, 0, W, H), "the header closes");
        assertTrue(draws().isEmpty());

        CharmInventoryPicker.toggle();
        // The click at y 220 lies below the panel on the Bind button. The picker closes and
        // returns true, and the screen's mouseClicked returns early on true, so the button itself
        // does not also receive the click.
        assertTrue(CharmInventoryPicker.mouseClicked(20, 220, 0, W, H), "the Bind button closes");
        assertTrue(draws().isEmpty());

        CharmInventoryPicker.toggle();
        // A click away from the panel closes it but returns false, so the refit screen still
        // handles the click.
        assertFalse(CharmInventoryPicker.mouseClicked(300, 100, 0, W, H), "elsewhere closes and passes on");
        assertTrue(draws().isEmpty());

        for (int slot = 0; slot < 2; slot++) {
            inventory().m_6836_(slot, ItemStack.f_41583_);
        }
        CharmInventoryPicker.toggle();
        // With no charms in the inventory, the panel shows a single "No charms" line in place of
        // rows.
        assertTrue(draws().contains("text \"No charms\" 16 184 #FFF3EFE0"), draws().toString());
    }
}
