/*
 * Runs a scripted client session through Launcher with CharmTestCommands installed first, captures
 * everything the session prints, and cuts the output into chunks. Each test reads mesh bounds out
 * of a chunk and compares the bell's box with the gun's box, or with the bell's own box in other
 * frames.
 */
package com.NorveLix.taczcharms.client.render;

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

/** A charm bound under the sample gun's barrel, drawn through the stand-in client with mixins. */
class CharmRenderingTest {
    private static final String BELL = "tacz_charms:textures/charm/bell.png";
    /**
     * Picks the gun and a charm, binds the charm under the barrel, and draws frames before and
     * after a 90-degree look. It then switches to third person and draws a clover charm stack and
     * a stack with an unknown id.
     */
    private static final String SCRIPT = String.join("\n",
            "pick tacz:guns 0 0", "pick tacz_charms:main 0 1", "bind 0 1 tacz_charms:bell barrel 0 -0.5 -5",
            "frame 20", "look 90 0", "frame", "frame", "frame 300", "frame",
            "third", "pick tacz_charms:main 1 2", "item 2", "give 3 tacz_charms:missing", "item 3", "quit", "");
    /** The output of every command, in order. */
    private static String[] out;

    @BeforeAll
    static void run() throws Exception {
        // install is called on the class as loaded by the launcher's loader, so the commands land
        // in the client that launch starts.
        Launcher.boot().loadClass(CharmTestCommands.class.getName()).getMethod("install").invoke(null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Launcher.launch(new String[0], new ByteArrayInputStream(SCRIPT.getBytes(StandardCharsets.UTF_8)),
                new PrintStream(bytes, true, StandardCharsets.UTF_8));
        // The lookahead splits before each marker line without consuming it, and (?m) lets ^ match
        // at every line start. The tests index chunks in command order, so a new command that
        // prints a marker shifts every later index.
        out = bytes.toString(StandardCharsets.UTF_8).split("(?m)^(?=picked|looking|mesh [^\\n]*sample_rifle|nothing drawn)");
    }

    /** min x y z, max x y z of the mesh drawn with that texture. */
    private static float[] bounds(String draws, String texture) {
        // Groups 1 to 6 capture min x y z and then max x y z; the number after the texture is
        // matched but not kept.
        Matcher m = Pattern.compile(Pattern.quote(texture) + " \\d+ min\\((\\S+) (\\S+) (\\S+)\\) max\\((\\S+) (\\S+) (\\S+)\\)").matcher(draws);
        // When nothing matches, the failure message shows the whole chunk.
        assertTrue(m.find(), draws);
        float[] b = new float[6];
        for (int i = 0; i < 6; i++) {
            b[i] = Float.parseFloat(m.group(i + 1));
        }
        return b;
    }

    @Test
    void firstPersonHangsTheCharmUnderItsBoneAndItSwingsThenSettlesAfterALook() {
        float[] gun = bounds(out[2], "sample_rifle.png");
        float[] bell = bounds(out[2], BELL);
        // The bell's top is below the gun's top, its min z is no more than 0.1 below the gun's,
        // and its max z is inside the gun's.
        assertTrue(bell[4] < gun[4] && bell[2] > gun[2] - 0.1F && bell[5] < gun[5], "the bell hangs on the gun: " + out[2]);
        float swing = change(bounds(out[4], BELL), bounds(out[5], BELL));
        assertTrue(swing > 0.01F, "the look swings it: " + out[4] + out[5]);
        // After 300 more frames, two consecutive frames must differ by less than a quarter of the
        // swing.
        assertTrue(change(bounds(out[6], BELL), bounds(out[7], BELL)) < swing / 4, "then it settles: " + out[6] + out[7]);
    }

    /**
     * Sums the absolute differences over all six bound values.
     */
    private static float change(float[] a, float[] b) {
        float sum = 0;
        for (int i = 0; i < 6; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum;
    }

    @Test
    void thirdPersonDrawsTheCharmWithTheGun() {
        // bounds fails if either mesh is missing from the chunk.
        bounds(out[8], "sample_rifle.png");
        bounds(out[8], BELL);
    }

    @Test
    void aCharmStackDrawsItsModelAndAnUnknownCharmDrawsNothing() {
        bounds(out[9], "tacz_charms:textures/charm/clover.png");
        // The charm given to slot 3 has an unknown id, so its chunk holds only the marker.
        assertTrue(out[10].startsWith("nothing drawn"), out[10]);
    }
}
