// Stand-in for Minecraft's Palette: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

/** Maps the small ids a container stores to its values. */
public interface Palette<T> {
    /** The value's id, adding it when there is room; -1 when the palette is full. */
    int idFor(T value);

    boolean maybeHas(Predicate<T> test);

    T valueFor(int id);

    int getSize();

    Palette<T> copy();
}
