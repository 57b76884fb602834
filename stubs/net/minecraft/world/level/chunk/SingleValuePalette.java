// Stand-in for Minecraft's SingleValuePalette: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

/** One value, id 0; a container holding only it needs no bits at all. */
public class SingleValuePalette<T> implements Palette<T> {
    private T value;

    public SingleValuePalette(T value) {
        this.value = value;
    }

    @Override
    public int idFor(T value) {
        if (this.value == null) {
            this.value = value;
        }
        // A second value gives -1 here; Minecraft's SingleValuePalette instead asks its resize
        // handler to widen the container to 1 bit.
        return this.value == value ? 0 : -1;
    }

    @Override
    public boolean maybeHas(Predicate<T> test) {
        return value != null && test.test(value);
    }

    @Override
    public T valueFor(int id) {
        if (id != 0 || value == null) {
            throw new IllegalArgumentException("Missing palette entry for id " + id);
        }
        return value;
    }

    @Override
    public int getSize() {
        return value == null ? 0 : 1;
    }

    @Override
    public Palette<T> copy() {
        return new SingleValuePalette<>(value);
    }
}
