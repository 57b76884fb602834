// Stand-in for Minecraft's Heightmap: only what the mod and the stand-ins call.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * For each of a chunk's 256 columns, one above the highest block its type counts. Stored as
 * Minecraft stores it, so saved heightmaps read back: values of {@code ceil(log2(height + 1))} bits,
 * as many as fit in a long, never split between longs, column index {@code x + z * 16}.
 */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int bits;
    private final int perLong;
    private final long mask;
    private final long[] data;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        this.bits = 32 - Integer.numberOfLeadingZeros(chunk.getHeight());
        this.perLong = 64 / bits;
        this.mask = (1L << bits) - 1;
        this.data = new long[(256 + perLong - 1) / perLong];
    }

    /** Fills the given heightmaps of a chunk from its blocks, scanning each column from the top. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        if (types.isEmpty()) {
            return;
        }
        Heightmap[] maps = types.stream().map(chunk::getOrCreateHeightmapUnprimed).toArray(Heightmap[]::new);
        LevelChunkSection[] sections = chunk.getSections();
        int minY = chunk.getMinBuildHeight();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int left = maps.length;
                boolean[] found = new boolean[maps.length];
                for (int i = sections.length - 1; i >= 0 && left > 0; i--) {
                    if (sections[i].hasOnlyAir()) {
                        continue;
                    }
                    for (int y = 15; y >= 0 && left > 0; y--) {
                        BlockState state = sections[i].getBlockState(x, y, z);
                        for (int m = 0; m < maps.length; m++) {
                            if (!found[m] && maps[m].type.isOpaque().test(state)) {
                                maps[m].setHeight(x, z, minY + i * 16 + y + 1);
                                found[m] = true;
                                left--;
                            }
                        }
                    }
                }
                for (int m = 0; m < maps.length; m++) {
                    if (!found[m]) {
                        maps[m].setHeight(x, z, minY);
                    }
                }
            }
        }
    }

    /**
     * Takes a block just set at local x, z and world y into account. True when the column's
     * height changed.
     */
    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) {
            return false;
        }
        if (type.isOpaque().test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
            return false;
        }
        if (first - 1 == y) {
            // The top block went away: look down for the next one that counts.
            for (int below = y - 1; below >= chunk.getMinBuildHeight(); below--) {
                LevelChunkSection section = chunk.getSections()[chunk.getSectionIndex(below)];
                if (!section.hasOnlyAir() && type.isOpaque().test(section.getBlockState(x, below & 15, z))) {
                    setHeight(x, z, below + 1);
                    return true;
                }
            }
            setHeight(x, z, chunk.getMinBuildHeight());
            return true;
        }
        return false;
    }

    /** One above the highest counted block of the column, the lowest height when there is none. */
    public int getFirstAvailable(int x, int z) {
        int index = x + z * 16;
        return (int) (data[index / perLong] >>> (index % perLong) * bits & mask) + chunk.getMinBuildHeight();
    }

    private void setHeight(int x, int z, int height) {
        int index = x + z * 16;
        int shift = (index % perLong) * bits;
        long value = height - chunk.getMinBuildHeight();
        data[index / perLong] = data[index / perLong] & ~(mask << shift) | (value & mask) << shift;
    }

    /** Replaces the data with saved data of the same layout. */
    public void setRawData(ChunkAccess chunk, Types type, long[] raw) {
        // A size mismatch throws here, unlike Minecraft, which logs a warning, ignores the saved
        // data and primes this heightmap from the chunk's blocks instead.
        if (raw.length != data.length) {
            throw new IllegalArgumentException("Heightmap " + type.getSerializationKey() + " of " + chunk.getPos()
                    + " has " + raw.length + " longs, expected " + data.length);
        }
        System.arraycopy(raw, 0, data, 0, data.length);
    }

    public long[] getRawData() {
        return data;
    }

    public enum Types {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", false, state -> !state.isAir()),
        WORLD_SURFACE("WORLD_SURFACE", true, state -> !state.isAir()),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", false, BlockState::blocksMotion),
        OCEAN_FLOOR("OCEAN_FLOOR", true, BlockState::blocksMotion),
        MOTION_BLOCKING("MOTION_BLOCKING", true,
                state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        /**
         * Same test as MOTION_BLOCKING, so leaves count here, unlike Minecraft, where this type
         * leaves out leaf blocks.
         */
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES", true,
                state -> state.blocksMotion() || !state.getFluidState().isEmpty());

        private final String serializationKey;
        private final boolean keepAfterWorldgen;
        private final Predicate<BlockState> isOpaque;

        Types(String serializationKey, boolean keepAfterWorldgen, Predicate<BlockState> isOpaque) {
            this.serializationKey = serializationKey;
            this.keepAfterWorldgen = keepAfterWorldgen;
            this.isOpaque = isOpaque;
        }

        public String getSerializationKey() {
            return serializationKey;
        }

        /** Whether the heightmap is still kept once the chunk is fully generated. */
        public boolean keepAfterWorldgen() {
            return keepAfterWorldgen;
        }

        /** Whether a block counts for this heightmap. */
        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
