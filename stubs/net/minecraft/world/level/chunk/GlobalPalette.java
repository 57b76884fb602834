// Stand-in for Minecraft's GlobalPalette: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.IdMap;

/** The registry's own ids, for containers holding too many values for a local palette. */
public class GlobalPalette<T> implements Palette<T> {
    private final IdMap<T> registry;

    public GlobalPalette(IdMap<T> registry) {
        this.registry = registry;
    }

    @Override
    public int idFor(T value) {
        int id = registry.getId(value);
        return id == -1 ? 0 : id;
    }

    @Override
    public boolean maybeHas(Predicate<T> test) {
        return true;
    }

    @Override
    public T valueFor(int id) {
        T value = registry.byId(id);
        if (value == null) {
            // An unknown id throws IllegalArgumentException here, where Minecraft's GlobalPalette
            // throws its MissingPaletteEntryException.
            throw new IllegalArgumentException("Missing palette entry for id " + id);
        }
        return value;
    }

    @Override
    public int getSize() {
        return registry.size();
    }

    @Override
    public Palette<T> copy() {
        return this;
    }
}
