// Stand-in for Minecraft's ZeroBitStorage: only what the mod calls.
package net.minecraft.util;

/** Storage of a single-value palette: every index reads 0 and nothing is stored. */
public class ZeroBitStorage implements BitStorage {
    public static final long[] RAW = new long[0];
    private final int size;

    public ZeroBitStorage(int size) {
        this.size = size;
    }

    @Override
    public int getAndSet(int index, int value) {
        // Any index and value are accepted, unlike Minecraft's, which checks the index and that
        // the value is 0.
        return 0;
    }

    @Override
    public void set(int index, int value) {
    }

    @Override
    public int get(int index) {
        return 0;
    }

    @Override
    public long[] getRaw() {
        return RAW;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public int getBits() {
        return 0;
    }

    @Override
    public BitStorage copy() {
        return this;
    }
}
