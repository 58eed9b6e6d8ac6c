/*
 * Reduces a selection in a tree to its top-level members: an item is kept only when nothing up its
 * parent chain is also selected.
 */
package com.NorveLix.taczcharms.client.render;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

final class HierarchySelection {
    private HierarchySelection() {}

    /**
     * With A selected and its child B selected, only A is returned; order follows the set's
     * iteration, and null or empty input gives an empty list.
     */
    static <T> List<T> topLevelSelected(Set<T> selected, Function<T, T> parentProvider) {
        if (selected == null || selected.isEmpty() || parentProvider == null) {
            return List.of();
        }
        List<T> result = new ArrayList<>();
        for (T item : selected) {
            if (!hasSelectedAncestor(item, selected, parentProvider)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Walks parents until the provider returns null; the item itself is never tested.
     */
    private static <T> boolean hasSelectedAncestor(T item, Collection<T> selected, Function<T, T> parentProvider) {
        T current = parentProvider.apply(item);
        while (current != null) {
            if (selected.contains(current)) {
                return true;
            }
            current = parentProvider.apply(current);
        }
        return false;
    }
}
