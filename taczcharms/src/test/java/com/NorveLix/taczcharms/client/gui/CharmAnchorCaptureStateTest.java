/*
 * Exercises the capture state's pending and committed sets. Records go into the pending frame, and
 * commit replaces the committed map whole. A frame begun with true is dropped on commit, and clear
 * empties both sets.
 */
package com.NorveLix.taczcharms.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CharmAnchorCaptureStateTest {
    @Test
    void onlyCommittedFramesAreReadAndRejectedFramesKeepTheLastOne() {
        CharmAnchorCaptureState<String, Integer> state = new CharmAnchorCaptureState<>();
        state.begin(false);
        state.record("barrel", 1);
        assertTrue(state.committed().isEmpty(), "a half-recorded frame is not published");
        state.commit();
        assertEquals(Map.of("barrel", 1), state.committed());

        // begin(true) marks the frame as rejected, so its commit leaves the map from the earlier
        // frame in place.
        state.begin(true);
        state.record("stock", 2);
        state.commit();
        assertEquals(Map.of("barrel", 1), state.committed(), "a rejected frame keeps the committed set");

        state.begin(false);
        state.record("stock", 3);
        state.commit();
        assertEquals(Map.of("stock", 3), state.committed(), "a new frame replaces the old one whole");

        state.begin(false);
        state.record("grip", 4);
        state.clear();
        state.commit();
        assertTrue(state.committed().isEmpty(), "clear empties both sets");
    }
}
