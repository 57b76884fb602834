/*
 * Decides from chunks already in memory whether the disk scan for old chunks around a center can
 * be skipped. canSkip walks the square of side 2*radius+1 row by row. It takes each chunk from the
 * region's cache when the position falls inside the cache's square, and from the lookup otherwise.
 * It gives up at the first chunk that is unknown or carries blending data.
 */
package com.example.pregen.terrain;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Whether a region's old-chunk scan can answer "none" without asking the disk. The scan only decides
 * whether the blender looks at the chunks around the center, and the blender then takes blending
 * data from those chunks alone: when none of them carries any, the blender is empty whatever the
 * disk says, exactly as if the scan had found nothing.
 */
public final class FreshChunkBlending {

    /** The chunk the region answers for a position, or null when there is none. */
    @FunctionalInterface
    public interface ChunkLookup {
        ChunkAccess chunk(int chunkX, int chunkZ);
    }

    private FreshChunkBlending() {}

    /**
     * True when every chunk within {@code radius} of {@code center} is known and has no blending data.
     *
     * @param regionCache the region's own chunks, a square in row order (z, then x)
     * @param lookup      the chunk for positions outside the region
     */
    public static boolean canSkip(List<ChunkAccess> regionCache, ChunkPos center, int radius, ChunkLookup lookup) {
        // With no chunks there is no square to index, so the disk scan decides.
        if (regionCache.isEmpty()) {
            return false;
        }
        ChunkPos first = regionCache.get(0).getPos();
        // The cache is a square; for example 25 chunks are 5 per row.
        int size = (int) Math.round(Math.sqrt(regionCache.size()));
        for (int z = center.z - radius; z <= center.z + radius; z++) {
            for (int x = center.x - radius; x <= center.x + radius; x++) {
                int dx = x - first.x;
                int dz = z - first.z;
                // The index is column plus row times side: with first at (10, 20) and size 5,
                // chunk (12, 23) has dx=2 and dz=3, so it is entry 17.
                ChunkAccess chunk = dx >= 0 && dz >= 0 && dx < size && dz < size
                        ? regionCache.get(dx + dz * size)
                        : lookup.chunk(x, z);
                // Unknown chunks are left to the disk scan.
                if (chunk == null || chunk.getBlendingData() != null) {
                    return false;
                }
            }
        }
        return true;
    }
}
