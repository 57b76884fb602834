// Stand-in for Minecraft's LinearPalette: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

/** Up to {@code 2^bits} values in the order they were first stored, found by a linear search. */
public class LinearPalette<T> implements Palette<T> {
    private final Object[] values;
    private int size;

    public LinearPalette(int bits) {
        this(new Object[1 << bits], 0);
    }

    private LinearPalette(Object[] values, int size) {
        this.values = values;
        this.size = size;
    }

    @Override
    public int idFor(T value) {
        for (int id = 0; id < size; id++) {
            if (values[id] == value) {
                return id;
            }
        }
        if (size == values.length) {
            // A full palette returns -1 here; Minecraft's LinearPalette instead calls its resize
            // handler, which widens the container and returns the value's id in the new palette.
            return -1;
        }
        values[size] = value;
        return size++;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> test) {
        for (int id = 0; id < size; id++) {
            if (test.test((T) values[id])) {
                return true;
            }
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T valueFor(int id) {
        if (id < 0 || id >= size) {
            throw new IllegalArgumentException("Missing palette entry for id " + id);
        }
        return (T) values[id];
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public Palette<T> copy() {
        return new LinearPalette<>(Arrays.copyOf(values, values.length), size);
    }
}
