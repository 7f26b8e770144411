// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

/** A list that holds no nulls. */
public class NonNullList<E> extends java.util.AbstractList<E> {
    private final List<E> list = new ArrayList<>();

    /** A list of the given size, each element the default value. */
    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        java.util.Objects.requireNonNull(defaultValue);
        NonNullList<E> list = new NonNullList<>();
        for (int index = 0; index < size; index++) {
            list.list.add(defaultValue);
        }
        return list;
    }

    @Override
    public E set(int index, E element) {
        return list.set(index, java.util.Objects.requireNonNull(element));
    }

    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }
}
