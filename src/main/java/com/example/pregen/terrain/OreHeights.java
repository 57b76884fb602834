/*
 * Answers whether any block of an area reaches a given height, using each chunk's OCEAN_FLOOR_WG
 * heightmap. Per chunk the highest first-available y over its 256 columns is computed once and
 * kept in a linear cache of up to 16 chunks; chunks beyond that are recomputed on every call.
 * ANSWERED counts queries answered true.
 */
package com.example.pregen.terrain;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public final class OreHeights {

    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.oreHeights", "true"));

    public static final LongAdder ANSWERED = new LongAdder();

    public interface Region {
        OreHeights pregen$oreHeights();
    }

    private final WorldGenLevel level;
    private final long[] chunks = new long[16];
    private final int[] highest = new int[16];
    private int count;

    public OreHeights(WorldGenLevel level) {
        this.level = level;
    }

    public boolean noneAtOrAbove(int minX, int minZ, int size, int maxY) {
        // Chunks from minX >> 4 to (minX + size) >> 4 inclusive are checked, so minX = 30, size =
        // 8 covers chunks 1 and 2; the answer is true only if maxY exceeds every chunk's highest.
        for (int chunkZ = minZ >> 4; chunkZ <= (minZ + size) >> 4; chunkZ++) {
            for (int chunkX = minX >> 4; chunkX <= (minX + size) >> 4; chunkX++) {
                if (maxY <= highest(chunkX, chunkZ)) return false;
            }
        }
        ANSWERED.increment();
        return true;
    }

    private int highest(int chunkX, int chunkZ) {
        // Chunk x goes in the high 32 bits and chunk z is masked into the low 32, so a negative z
        // cannot set the high bits.
        long key = (long) chunkX << 32 | chunkZ & 0xFFFF_FFFFL;
        for (int i = 0; i < count; i++) {
            if (chunks[i] == key) return highest[i];
        }
        int value = compute(chunkX, chunkZ);
        if (count < chunks.length) {
            chunks[count] = key;
            highest[count++] = value;
        }
        return value;
    }

    private int compute(int chunkX, int chunkZ) {
        ChunkAccess chunk = level.getChunk(chunkX, chunkZ);
        if (chunk.getStatus().heightmapsAfter().contains(Heightmap.Types.OCEAN_FLOOR_WG)
                || !chunk.hasPrimedHeightmap(Heightmap.Types.OCEAN_FLOOR_WG)) {

            // An unusable heightmap yields MAX_VALUE, which makes noneAtOrAbove answer false for
            // any area touching this chunk.
            return Integer.MAX_VALUE;
        }
        Heightmap map = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        int highestMin = Integer.MIN_VALUE;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {

                highestMin = Math.max(highestMin, map.getFirstAvailable(x, z));
            }
        }
        return highestMin;
    }
}
