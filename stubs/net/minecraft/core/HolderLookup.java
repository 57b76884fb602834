// Stand-in for Minecraft's HolderLookup: only what the mod calls.
package net.minecraft.core;

/** Finds holders by key. */
public interface HolderLookup<T> {

    /** Gives the lookups of several registries; the mod only passes it on. */
    interface Provider {
    }
}
