// Stand-in for Minecraft's NonNullList: a fixed-size list that never holds null.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class NonNullList<E> extends AbstractList<E> {
    private final List<E> delegate;

    private NonNullList(List<E> delegate) {
        this.delegate = delegate;
    }

    /** withSize. */
    public static <E> NonNullList<E> m_122780_(int size, E fill) {
        List<E> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // With size 0 a null fill passes, unlike Minecraft, which rejects it first.
            list.add(Objects.requireNonNull(fill));
        }
        return new NonNullList<>(list);
    }

    @Override
    public E get(int index) {
        return delegate.get(index);
    }

    @Override
    public E set(int index, E value) {
        return delegate.set(index, Objects.requireNonNull(value));
    }

    @Override
    public int size() {
        return delegate.size();
    }
}
