// Stand-in for Minecraft's BitStorage: only what the mod calls.
package net.minecraft.util;

/** Fixed-width unsigned values packed into longs. */
public interface BitStorage {
    int getAndSet(int index, int value);

    void set(int index, int value);

    int get(int index);

    long[] getRaw();

    int getSize();

    int getBits();

    BitStorage copy();
}
