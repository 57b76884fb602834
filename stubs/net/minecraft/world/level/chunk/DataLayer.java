// Stand-in for Minecraft's DataLayer: only what the mod calls.
package net.minecraft.world.level.chunk;

/**
 * The light of one section: 4096 nibbles, two to a byte, cell {@code (y << 8) | (z << 4) | x} in the
 * low nibble when even. Until a cell is set there is no array: the layer is empty and all dark.
 */
public class DataLayer {
    /**
     * Unlike Minecraft's DataLayer, this stub has no default light level. A missing array is
     * always made zero-filled here, while Minecraft fills a newly made array with the layer's
     * default value.
     */
    public static final int SIZE = 2048;
    private byte[] data;

    public DataLayer() {
    }

    public DataLayer(byte[] data) {
        if (data.length != SIZE) {
            throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
        }
        this.data = data;
    }

    public void set(int x, int y, int z, int value) {
        byte[] bytes = getData();
        int index = y << 8 | z << 4 | x;
        int shift = (index & 1) << 2;
        bytes[index >> 1] = (byte) (bytes[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    /** The bytes, made (all dark) when there were none. */
    public byte[] getData() {
        if (data == null) {
            data = new byte[SIZE];
        }
        return data;
    }

    public DataLayer copy() {
        return data == null ? new DataLayer() : new DataLayer(data.clone());
    }

    public boolean isEmpty() {
        return data == null;
    }
}
