/*
 * Runs a scripted session with the accelerated rendering and shader mods loaded, collecting
 * standard output and the log in one stream. That stream is split into frames, and the bell's
 * logged mesh bounds are compared between passes. The shadow pass must not move the charm while
 * the main pass does, and the accelerated and plain paths must draw the same vertices. Client
 * meshes must be built only once.
 */
package com.NorveLix.taczcharms.client.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.NorveLix.taczcharms.client.render.CharmTestCommands;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.Launcher;

/** A bell on the held gun, drawn with both compat mods loaded: the shadow pass first, then the main pass. */
class CompatPathsTest {
    /**
     * Group 1 is set only on shadow lines, groups 3 to 8 are the min and max coordinates, and
     * group 10 is the optional accelerated count.
     */
    private static final Pattern BELL = Pattern.compile("^(shadow )?mesh \\S+ tacz_charms:textures/charm/bell.png (\\d+ min\\((\\S+) (\\S+) (\\S+)\\) max\\((\\S+) (\\S+) (\\S+)\\))( accelerated (\\d+))?$", Pattern.MULTILINE);
    /**
     * The tests index into the split output by position, so adding or removing a frame command
     * here shifts every frame index they use.
     */
    private static final String SCRIPT = String.join("\n",
            "pick tacz:guns 0 0", "pick tacz_charms:main 0 1", "bind 0 1 tacz_charms:bell barrel 0 -0.5 -5",
            "config enablePhysics=false", "frame", "frame 3", "config enablePhysics=false enableAcceleratedRendering=false",
            "frame", "config", "frame 20", "look 90 0", "frame", "frame", "frame", "quit", "");
    /** Standard output and the log, in order, cut before each frame's first draw (a frame logs before it draws). */
    private static String[] frames;

    @BeforeAll
    static void run() throws Exception {
        // install is called reflectively on the class as loaded by the launcher's loader, so it
        // registers with the launched client rather than with this test's copy of the class.
        Launcher.boot().loadClass(CharmTestCommands.class.getName()).getMethod("install").invoke(null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        PrintStream err = System.err;
        // Redirecting System.err into the same stream keeps log lines in order with printed
        // output. The finally block restores it even if launch throws.
        System.setErr(out);
        try {
            Launcher.launch(new String[] {"--mods", "acceleratedrendering,oculus"},
                    new ByteArrayInputStream(SCRIPT.getBytes(StandardCharsets.UTF_8)), out);
        } finally {
            System.setErr(err);
        }
        // The lookahead split keeps each delimiter line at the start of its piece, so every frame
        // begins with its looking line or its first shadow mesh.
        frames = bytes.toString(StandardCharsets.UTF_8).split("(?m)^(?=looking|shadow mesh [^\\n]*sample_rifle)");
    }

    /** The bell's line of that pass: group 2 is count and bounds, group 10 the accelerated count. */
    private static Matcher bell(String frame, boolean shadow) {
        Matcher m = BELL.matcher(frame);
        while (m.find()) {
            // A line matches the requested pass when group 1's presence equals shadow. The first
            // such line in the frame is returned.
            if ((m.group(1) != null) == shadow) {
                return m;
            }
        }
        throw new AssertionError("no bell drawn: " + frame);
    }

    /**
     * Sums the absolute differences of the six bound coordinates. For example, if only min x and
     * max x each move by 0.01, the result is 0.02.
     */
    private static float change(Matcher a, Matcher b) {
        float sum = 0;
        for (int i = 3; i <= 8; i++) {
            sum += Math.abs(Float.parseFloat(a.group(i)) - Float.parseFloat(b.group(i)));
        }
        return sum;
    }

    @Test
    void theShadowPassDrawsTheCharmWhereTheLastMainPassLeftItAndOnlyTheMainPassSwingsIt() {
        // For frames 7 and 8, the main pass must move the bell by more than 0.01 from the previous
        // frame. The shadow line in the same frame must stay within a quarter of that swing of the
        // previous main pass.
        for (int i = 7; i <= 8; i++) {
            float swing = change(bell(frames[i - 1], false), bell(frames[i], false));
            assertTrue(swing > 0.01F, "the main pass swings it: " + frames[i]);
            assertTrue(change(bell(frames[i - 1], false), bell(frames[i], true)) < swing / 4,
                    "the shadow pass does not step it: " + frames[i - 1] + frames[i]);
        }
    }

    @Test
    void acceleratedPathDrawsTheVanillaVerticesFromMeshesBuiltOnceAndTheConfigTurnsItOff() {
        Matcher accelerated = bell(frames[2], false);
        Matcher vanilla = bell(frames[3], false);
        // In the accelerated frame, the accelerated count equals the vertex count, which is the
        // first token of group 2. The plain frame must match count and bounds and have no
        // accelerated suffix.
        assertEquals(accelerated.group(2).split(" ")[0], accelerated.group(10), frames[2]);
        assertEquals(vanilla.group(2), accelerated.group(2), "the same vertices: " + frames[2] + frames[3]);
        assertEquals(null, vanilla.group(10), frames[3]);
        // The mesh build log may appear only in frame 0.
        assertTrue(frames[0].contains("Built client mesh"), frames[0]);
        for (int i = 1; i < frames.length; i++) {
            assertFalse(frames[i].contains("Built client mesh"), "meshes are reused: " + frames[i]);
        }
    }
}
