/*
 * Drives the refit screen through a scripted client session with mixins applied. The script opens
 * the picker with Bind, picks the bell's row, hovers and clicks the gun, then presses Unbind. The
 * output is cut at each inventory dump, which begins with a "slot 0" line. Draws, the hover label
 * and the slot contents are then checked in each section.
 */
package com.NorveLix.taczcharms.client.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.Launcher;

/** The refit screen through the stand-in client with mixins: Bind, pick a charm, click the gun, Unbind. */
class RefitScreenBindTest {
    /**
     * The click and move coordinates depend on the button and picker layout at this screen size.
     * Moving a button or changing row height means updating them.
     */
    private static final String SCRIPT = String.join("\n",
            "mode survival", "pick tacz:guns 0 0", "select 0",
            "pick tacz_charms:main 0 1", "pick tacz_charms:main 1 2",
            "refit",
            "click 20 220", // Bind (12..84, 212..228) opens the picker
            "frame",
            "click 20 165", // its first row (panel 138..208, rows from 160): the bell in slot 1
            "frame", "move 300 160", "frame",
            "click 300 160", "inv", "frame",
            "click 100 220", // Unbind (88..160)
            "inv", "quit", "");
    /** Before the first inv, the first inv and the frame after it, the second inv. */
    private static String[] sections;

    @BeforeAll
    static void run() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Launcher.launch(new String[0], new ByteArrayInputStream(SCRIPT.getBytes(StandardCharsets.UTF_8)),
                new PrintStream(bytes, true, StandardCharsets.UTF_8));
        // The split yields three sections: everything before the first inv, the first inv with the
        // frame after it, and the second inv.
        sections = bytes.toString(StandardCharsets.UTF_8).split("(?m)^(?=slot 0 )");
    }

    @Test
    void clickingACubeBindsTheChosenCharmOnItsBone() {
        String screen = sections[0];
        assertTrue(screen.contains("text \"Bind\" 36 216 #FFF3EFE0") && screen.contains("text \"Unbind\" 106 216 #FFF3EFE0"), screen);
        assertTrue(screen.contains("item tacz_charms:tacz_charm {CharmId:\"tacz_charms:clover\"} 16 185"), screen);
        assertTrue(screen.contains("text \"Click a part of the gun to hang the charm\" 12 44"), screen);
        // The bone name and cube index are read from the hover label. The bound section must then
        // record that same bone and cube.
        Matcher hover = Pattern.compile("text \"Bind to (\\w+) #(\\d+)\"").matcher(screen);
        assertTrue(hover.find(), screen);
        assertTrue(screen.contains("#FFFFD166"), "the hovered cube's wireframe");

        String bound = sections[1];
        assertTrue(bound.contains("charm_id:\"tacz_charms:bell\"") && bound.contains("bone:\"" + hover.group(1) + "\",cube:" + hover.group(2)), bound);
        // The bound bell is taken from slot 1, while the clover in slot 2 is left alone.
        assertFalse(bound.contains("\nslot 1 "), "the bell left its slot");
        assertTrue(bound.contains("slot 2 tacz_charms:tacz_charm 1 {CharmId:\"tacz_charms:clover\"}"), bound);
        assertTrue(bound.contains("mesh entity_cutout_no_cull tacz_charms:textures/charm/bell.png"), "the next frame draws it");
    }

    @Test
    void unbindPutsTheCharmBack() {
        String unbound = sections[2];
        // After Unbind, the dump no longer contains TaczCharms, and the bell is back in slot 1.
        assertFalse(unbound.contains("TaczCharms"), unbound);
        assertTrue(unbound.contains("slot 1 tacz_charms:tacz_charm 1 {CharmId:\"tacz_charms:bell\"}"), unbound);
    }
}
