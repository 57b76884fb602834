// Stand-in for Minecraft's SimpleBitStorage: only what the mod calls.
package net.minecraft.util;

/**
 * {@code bits}-wide values, {@code 64 / bits} to a long, none spanning two longs: with 4 bits, value
 * {@code i} sits in long {@code i / 16} at bit {@code 4 * (i % 16)}.
 */
public class SimpleBitStorage implements BitStorage {
    private final long[] data;
    private final int bits;
    private final long mask;
    private final int size;
    private final int valuesPerLong;

    public SimpleBitStorage(int bits, int size) {
        this(bits, size, (long[]) null);
    }

    public SimpleBitStorage(int bits, int size, long[] data) {
        this.bits = bits;
        this.size = size;
        this.mask = (1L << bits) - 1L;
        this.valuesPerLong = 64 / bits;
        int length = (size + valuesPerLong - 1) / valuesPerLong;
        if (data == null) {
            data = new long[length];
        } else if (data.length != length) {
            throw new IllegalArgumentException("Invalid length given for storage, got: " + data.length + " but expected: " + length);
        }
        this.data = data;
    }

    @Override
    public int getAndSet(int index, int value) {
        // There are no range checks here: a value wider than bits is masked, and an index past
        // size but inside the last long is accepted, while Minecraft's throws for both.
        int cell = index / valuesPerLong;
        int shift = (index % valuesPerLong) * bits;
        long word = data[cell];
        data[cell] = word & ~(mask << shift) | (value & mask) << shift;
        return (int) (word >>> shift & mask);
    }

    @Override
    public void set(int index, int value) {
        int cell = index / valuesPerLong;
        int shift = (index % valuesPerLong) * bits;
        data[cell] = data[cell] & ~(mask << shift) | (value & mask) << shift;
    }

    @Override
    public int get(int index) {
        return (int) (data[index / valuesPerLong] >>> (index % valuesPerLong) * bits & mask);
    }

    @Override
    public long[] getRaw() {
        return data;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public int getBits() {
        return bits;
    }

    @Override
    public BitStorage copy() {
        return new SimpleBitStorage(bits, size, data.clone());
    }
}
