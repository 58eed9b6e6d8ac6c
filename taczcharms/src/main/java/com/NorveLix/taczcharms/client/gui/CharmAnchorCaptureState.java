package com.NorveLix.taczcharms.client.gui;

import java.util.HashMap;
import java.util.Map;

/**
 * Double buffer for one frame's captured cubes. Records go to a pending set; commit publishes it,
 * so readers of committed() never see a half-recorded frame.
 */
final class CharmAnchorCaptureState<K, V> {
    private Map<K, V> pending = new HashMap<>();
    private Map<K, V> committed = Map.of();
    private boolean rejected;

    /** Starts an empty pending set. A rejected frame records nothing and its commit changes nothing. */
    void begin(boolean captureRejected) {
        pending = new HashMap<>();
        rejected = captureRejected;
    }

    void record(K key, V value) {
        if (!rejected) {
            pending.put(key, value);
        }
    }

    void commit() {
        if (!rejected) {
            committed = Map.copyOf(pending);
        }
    }

    Map<K, V> committed() {
        return committed;
    }

    void clear() {
        pending = new HashMap<>();
        committed = Map.of();
    }
}
