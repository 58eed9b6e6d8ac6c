/*
 * Keeps a collapsible list of charms just above the refit buttons and rebuilds it from the local
 * player's inventory each time it opens or draws. Its open flag, scroll offset and entry snapshot
 * are static fields, so the drawing, click and scroll handlers all see one shared state until
 * reset clears it. The panel is placed from CharmRefitBridge's button position. Drawing and click
 * handling compute the same geometry, so hit tests match the drawn rows. Picking a row closes the
 * list and passes that row's slot and charm id to CharmAnchorSelection.begin.
 */
package com.NorveLix.taczcharms.client.gui;

import com.NorveLix.taczcharms.TaczCharms;
import com.NorveLix.taczcharms.charm.CharmCatalog;
import com.NorveLix.taczcharms.charm.CharmItemData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public final class CharmInventoryPicker {
    private static final int PANEL_WIDTH = 198;
    private static final int ROW_HEIGHT = 22;
    private static final int MAX_VISIBLE_ROWS = 6;
    private static final int PADDING = 4;
    private static final int HEADER_HEIGHT = 18;
    private static final int PANEL_BORDER_COLOR = CharmPaletteButton.TEXT_COLOR;
    private static final int ROW_HOVER_COLOR = 0xFF3A3A3A;

    /**
     * The open flag, scroll offset and entries are shared by every caller; reset puts them back to
     * closed, unscrolled and empty.
     */
    private static boolean expanded;
    private static int scroll;
    /**
     * An immutable snapshot that refresh replaces wholesale; a row on screen maps to index scroll
     * + row.
     */
    private static List<Entry> entries = List.of();

    private CharmInventoryPicker() {}

    public static void reset() {
        expanded = false;
        scroll = 0;
        entries = List.of();
    }

    /**
     * Opening refreshes first because mouseClicked never refreshes, so a click before the next
     * render still sees current entries.
     */
    public static void toggle() {
        if (expanded) {
            expanded = false;
        } else {
            refresh();
            expanded = true;
        }
    }

    public static void render(GuiGraphics graphics, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        if (!expanded) return;
        // The list is rebuilt every frame, so inventory changes show while the panel is open; the
        // click and scroll handlers use whatever this call left behind.
        refresh();
        int panelX = panelX(screenWidth);
        int panelBottom = panelBottom(screenHeight);
        int visibleRows = Math.min(MAX_VISIBLE_ROWS, entries.size());
        // An empty list still reserves one row for the empty message: 3 entries give content 66
        // and panel height 18 + 66 + 8 = 92; 0 entries give 18 + 22 + 8 = 48.
        int contentHeight = Math.max(ROW_HEIGHT, visibleRows * ROW_HEIGHT);
        int panelHeight = HEADER_HEIGHT + contentHeight + PADDING * 2;
        int panelTop = panelBottom - panelHeight;

        graphics.m_280509_(panelX, panelTop, panelX + PANEL_WIDTH, panelBottom, CharmPaletteButton.BACKGROUND_COLOR);
        graphics.m_280509_(panelX, panelTop, panelX + PANEL_WIDTH, panelTop + 1, PANEL_BORDER_COLOR);
        graphics.m_280509_(panelX, panelBottom - 1, panelX + PANEL_WIDTH, panelBottom, PANEL_BORDER_COLOR);
        graphics.m_280509_(panelX, panelTop, panelX + 1, panelBottom, PANEL_BORDER_COLOR);
        graphics.m_280509_(panelX + PANEL_WIDTH - 1, panelTop, panelX + PANEL_WIDTH, panelBottom, PANEL_BORDER_COLOR);

        graphics.m_280614_(Minecraft.m_91087_().f_91062_, Component.m_237115_("gui.tacz_charms.charm_list"),
                panelX + PADDING, panelTop + 5, PANEL_BORDER_COLOR, false);
        graphics.m_280614_(Minecraft.m_91087_().f_91062_, Component.m_237113_("v"),
                panelX + PANEL_WIDTH - PADDING - 5, panelTop + 5, PANEL_BORDER_COLOR, false);

        // With no entries the message takes the place of the rows, and the early return also skips
        // the scrollbar.
        if (entries.isEmpty()) {
            graphics.m_280614_(Minecraft.m_91087_().f_91062_,
                    Component.m_237115_("gui.tacz_charms.empty_charm_list"),
                    panelX + PADDING, panelTop + HEADER_HEIGHT + PADDING + 2, PANEL_BORDER_COLOR, false);
            return;
        }

        graphics.m_280588_(panelX, panelTop, panelX + PANEL_WIDTH, panelBottom);
        // Clamping keeps the last page full: with 10 entries and 6 rows, the first shown index is
        // at most 4.
        int first = Math.min(scroll, Math.max(0, entries.size() - MAX_VISIBLE_ROWS));
        for (int row = 0; row < visibleRows; row++) {
            int index = first + row;
            if (index >= entries.size()) break;
            Entry entry = entries.get(index);
            int rowTop = panelTop + HEADER_HEIGHT + PADDING + row * ROW_HEIGHT;
            // Hover excludes the one-pixel border columns on both sides.
            boolean hovered = mouseX >= panelX + 1 && mouseX < panelX + PANEL_WIDTH - 1
                    && mouseY >= rowTop && mouseY < rowTop + ROW_HEIGHT;
            if (hovered) {
                graphics.m_280509_(panelX + 1, rowTop, panelX + PANEL_WIDTH - 1, rowTop + ROW_HEIGHT, ROW_HOVER_COLOR);
            }
            graphics.m_280480_(entry.stack(), panelX + PADDING, rowTop + 3);
            graphics.m_280614_(Minecraft.m_91087_().f_91062_, entry.name(),
                    panelX + PADDING + 16 + 6, rowTop + 7, PANEL_BORDER_COLOR, false);
        }
        graphics.m_280618_();

        // The scrollbar appears only when entries exceed the 6 visible rows.
        if (entries.size() > MAX_VISIBLE_ROWS) {
            int trackTop = panelTop + HEADER_HEIGHT + PADDING;
            int trackBottom = panelBottom - PADDING;
            int trackHeight = trackBottom - trackTop;
            // The thumb's share of the track equals the visible share of the list, with a minimum
            // of 8 px. With 12 entries the track is 154 - 22 = 132 px, so the thumb is 132 * 6 /
            // 12 = 66.
            int thumbHeight = Math.max(8, trackHeight * MAX_VISIBLE_ROWS / entries.size());
            int maxScroll = entries.size() - MAX_VISIBLE_ROWS;
            // The thumb slides over trackHeight - thumbHeight as scroll goes from 0 to maxScroll:
            // with 12 entries, scroll 3 of 6 puts it at trackTop + 66 * 3 / 6 = trackTop + 33.
            int thumbTop = trackTop + (trackHeight - thumbHeight) * scroll / Math.max(1, maxScroll);
            graphics.m_280509_(panelX + PANEL_WIDTH - 5, trackTop, panelX + PANEL_WIDTH - 3, trackBottom, 0xFF11151A);
            graphics.m_280509_(panelX + PANEL_WIDTH - 5, thumbTop, panelX + PANEL_WIDTH - 3, thumbTop + thumbHeight, 0xFF8D9AA8);
        }
    }

    /**
     * Returns whether the click was consumed; only a left click while the panel is open is
     * handled.
     */
    public static boolean mouseClicked(double mouseX, double mouseY, int button, int screenWidth, int screenHeight) {
        if (!expanded || button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        int panelX = panelX(screenWidth);
        int panelBottom = panelBottom(screenHeight);
        int visibleRows = Math.min(MAX_VISIBLE_ROWS, entries.size());
        int contentHeight = Math.max(ROW_HEIGHT, visibleRows * ROW_HEIGHT);
        int panelHeight = HEADER_HEIGHT + contentHeight + PADDING * 2;
        int panelTop = panelBottom - panelHeight;
        // Any click outside the panel closes it. A click on the refit button area reports true;
        // other outside clicks return false so they pass on.
        if (mouseX < panelX || mouseX >= panelX + PANEL_WIDTH || mouseY < panelTop || mouseY >= panelBottom) {
            int buttonX = CharmRefitBridge.buttonsX(screenWidth);
            int buttonY = CharmRefitBridge.buttonsY(screenHeight);
            if (mouseX >= buttonX && mouseX < buttonX + CharmRefitBridge.BUTTON_WIDTH
                    && mouseY >= buttonY && mouseY < buttonY + CharmRefitBridge.BUTTON_HEIGHT) {
                expanded = false;
                return true;
            }
            expanded = false;
            return false;
        }
        // A click on the header closes the panel and is consumed.
        if (mouseY < panelTop + HEADER_HEIGHT) {
            expanded = false;
            return true;
        }
        // The int cast truncates toward zero, so a click in the top padding (up to 4 px above the
        // first row) still gives row 0; e.g. mouseY = panelTop + 22 + 45 gives row 2.
        int row = (int) ((mouseY - panelTop - HEADER_HEIGHT - PADDING) / ROW_HEIGHT);
        int index = scroll + row;
        // Clicks in the bottom padding or past the last entry are consumed without closing the
        // panel.
        if (row < 0 || row >= visibleRows || index < 0 || index >= entries.size()) return true;
        Entry entry = entries.get(index);
        expanded = false;
        // In the catalog branch of refresh, every entry carries slot -1.
        CharmAnchorSelection.begin(entry.slot(), entry.charmId());
        return true;
    }

    /**
     * Only acts when there is more to scroll than fits. panelTop assumes 6 full rows, which
     * matches render because this branch needs more than 6 entries.
     */
    public static boolean mouseScrolled(double mouseX, double mouseY, double delta, int screenWidth, int screenHeight) {
        if (!expanded || entries.size() <= MAX_VISIBLE_ROWS) return false;
        int panelX = panelX(screenWidth);
        int panelBottom = panelBottom(screenHeight);
        int panelTop = panelBottom - (HEADER_HEIGHT + MAX_VISIBLE_ROWS * ROW_HEIGHT + PADDING * 2);
        if (mouseX < panelX || mouseX >= panelX + PANEL_WIDTH || mouseY < panelTop || mouseY >= panelBottom) {
            return false;
        }
        int maxScroll = entries.size() - MAX_VISIBLE_ROWS;
        // Each event moves exactly one entry whatever the size of delta; a positive delta lowers
        // scroll, moving toward the top.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(delta)));
        return true;
    }

    /**
     * Without a player object to read an inventory from, the list empties and the scroll resets.
     */
    private static void refresh() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            entries = List.of();
            scroll = 0;
            return;
        }
        Inventory inventory = minecraft.f_91074_.m_150109_();
        List<Entry> refreshed = new ArrayList<>();
        List<ResourceLocation> inventoryCharmIds = new ArrayList<>();
        for (int slot = 0; slot < inventory.f_35974_.size(); slot++) {
            ItemStack stack = inventory.f_35974_.get(slot);
            // Copied into an effectively final local so the lambda can capture the slot index.
            int inventorySlot = slot;
            CharmItemData.getCharmId(stack).ifPresent(charmId -> {
                inventoryCharmIds.add(charmId);
                refreshed.add(new Entry(inventorySlot, charmId, stack.m_41777_(), stack.m_41786_()));
            });
        }
        // When this check passes, the scanned entries are discarded and replaced by one entry per
        // id from the creative branch of charmIdsForMode, built with TaczCharms.charm and slot -1.
        if (minecraft.f_91074_.m_7500_()) {
            refreshed.clear();
            for (ResourceLocation id : charmIdsForMode(true, inventoryCharmIds)) {
                ItemStack stack = TaczCharms.charm(id);
                refreshed.add(new Entry(-1, id, stack, stack.m_41786_()));
            }
        }
        entries = List.copyOf(refreshed);
        // Re-clamps scroll when the list shrinks: scroll 4 with 10 entries becomes 2 when the list
        // drops to 8.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, entries.size() - MAX_VISIBLE_ROWS)));
    }

    private static int panelX(int screenWidth) {
        return CharmRefitBridge.buttonsX(screenWidth);
    }

    private static int panelBottom(int screenHeight) {
        // The panel's bottom edge sits 4 px above the buttons and grows upward from there.
        return CharmRefitBridge.buttonsY(screenHeight) - 4;
    }

    /**
     * With creative set this returns CharmCatalog.IDS itself. Otherwise it returns an immutable
     * copy of the scanned ids in slot order, with duplicates kept.
     */
    static List<ResourceLocation> charmIdsForMode(boolean creative, List<ResourceLocation> inventoryCharmIds) {
        return creative ? CharmCatalog.IDS : List.copyOf(inventoryCharmIds);
    }

    private record Entry(int slot, ResourceLocation charmId, ItemStack stack, Component name) {}
}
