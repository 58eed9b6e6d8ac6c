/*
 * Two-level cache from a source object and a decorator to a built value. WeakHashMap at both
 * levels lets entries drop once their keys are no longer strongly reachable elsewhere. put ignores
 * any null argument, so get returning null always means a miss.
 */
package com.NorveLix.taczcharms.client.compat;

import java.util.Map;
import java.util.WeakHashMap;

public final class AcceleratedRenderingMeshCache<K, V> {
    private final Map<K, Map<Object, V>> entries = new WeakHashMap<>();

    public V get(K source, Object decorator) {
        Map<Object, V> byDecorator = entries.get(source);
        return byDecorator == null ? null : byDecorator.get(decorator);
    }

    public void put(K source, Object decorator, V cached) {
        if (source == null || decorator == null || cached == null) {
            return;
        }
        entries.computeIfAbsent(source, ignored -> new WeakHashMap<>()).put(decorator, cached);
    }

    public void clear() {
        entries.clear();
    }
}
