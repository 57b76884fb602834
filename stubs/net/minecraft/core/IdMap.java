// Stand-in for Minecraft's IdMap: only what the stand-ins call.
package net.minecraft.core;

/** Values numbered from zero, as palettes store them. */
public interface IdMap<T> extends Iterable<T> {

    /** The value's id, or -1 when it has none. */
    int getId(T value);

    /** The value with the id, or null. */
    T byId(int id);

    int size();
}
