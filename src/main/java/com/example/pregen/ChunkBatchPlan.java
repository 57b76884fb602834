/*
 * Computes a run's area from a size, a shape and a center, and cuts the chunk box that bounds it
 * into square tiles, visited row after row. The constructor does all the work: it fixes the chunk
 * bounds, builds the tile list and sums the area's chunks, keeping only tiles with at least one
 * chunk in the area. containsChunk tests a chunk against the bounds and, for a circle, against the
 * radius. tiles() and totalChunks() then only return those results.
 */
package com.example.pregen;

import java.util.ArrayList;
import java.util.List;

/**
 * The area of one run and its split into batch tiles.
 *
 * <p>A square covers the blocks from center - size/2 up to center + size/2 - 1 on each axis; a
 * circle of radius size/2 covers the blocks closer than the radius to the center. A chunk belongs
 * to the area when any of its blocks does.
 */
final class ChunkBatchPlan {
    enum Shape { SQUARE, CIRCLE }

    /** One batch tile: its lowest chunk corner and its size in chunks (smaller at the area's far edges). */
    record Tile(int minChunkX, int minChunkZ, int chunksX, int chunksZ) {
        int minBlockX() {
            // Chunk 3 gives block 48, and chunk -2 gives block -32, the tile's lowest block edge.
            return minChunkX * 16;
        }

        int minBlockZ() {
            return minChunkZ * 16;
        }
    }

    private final int sizeBlocks;
    private final Shape shape;
    private final int centerX;
    private final int centerZ;
    // The chunks holding the area's bounding box.
    private final int minChunkX;
    private final int minChunkZ;
    private final int maxChunkX;
    private final int maxChunkZ;
    private final List<Tile> tiles = new ArrayList<>();
    /**
     * Sum of chunksIn over the kept tiles, so it counts only area chunks, not whole tiles.
     */
    private int totalChunks;

    /** @param batchBlocks the side of a tile in blocks; batchBlocks/16 chunks, one at least */
    ChunkBatchPlan(int sizeBlocks, Shape shape, int batchBlocks, int centerX, int centerZ) {
        this.sizeBlocks = sizeBlocks;
        this.shape = shape;
        this.centerX = centerX;
        this.centerZ = centerZ;
        // Example: size 100 at center 0 gives half 50, blocks -50 to 49, and chunks floorDiv(-50,
        // 16) = -4 to floorDiv(49, 16) = 3, eight chunks a side.
        int half = sizeBlocks / 2;
        // Long arithmetic keeps center minus half, and the max below, from overflowing int when
        // the center is near the int limits.
        long minBlockX = (long) centerX - half;
        long minBlockZ = (long) centerZ - half;
        // At least one block, so size 0 or 1 still names the center's chunk.
        long maxBlockX = Math.max(minBlockX, minBlockX + sizeBlocks - 1);
        long maxBlockZ = Math.max(minBlockZ, minBlockZ + sizeBlocks - 1);
        // floorDiv rounds toward negative infinity, so block -1 lands in chunk -1, not in chunk 0
        // as plain division would put it.
        this.minChunkX = (int) Math.floorDiv(minBlockX, 16);
        this.minChunkZ = (int) Math.floorDiv(minBlockZ, 16);
        this.maxChunkX = (int) Math.floorDiv(maxBlockX, 16);
        this.maxChunkZ = (int) Math.floorDiv(maxBlockZ, 16);

        // Rows of tiles along x, the rows following each other along z.
        int step = Math.max(1, batchBlocks / 16);
        for (int z = minChunkZ; z <= maxChunkZ; z += step) {
            for (int x = minChunkX; x <= maxChunkX; x += step) {
                // Tiles at the far edge shrink to the chunks left: bounds -4 to 3 with step 5 give
                // a tile 5 wide at -4 and one 3 wide at 1.
                Tile tile = new Tile(x, z, Math.min(step, maxChunkX - x + 1), Math.min(step, maxChunkZ - z + 1));
                // A tile with no chunk in the area is dropped, as happens in the corners of a
                // circle's bounding box.
                int inside = chunksIn(tile);
                if (inside > 0) {
                    tiles.add(tile);
                    totalChunks += inside;
                }
            }
        }
    }

    /** Whether chunk (cx, cz) lies in the run's area. */
    boolean containsChunk(int cx, int cz) {
        // The bounds check comes first, so a square needs nothing more and a circle skips the
        // distance test outside its box.
        if (cx < minChunkX || cx > maxChunkX || cz < minChunkZ || cz > maxChunkZ) return false;
        if (shape != Shape.CIRCLE) return true;
        // The chunk's block nearest to the center.
        long dx = Math.max((long) cx * 16, Math.min((long) cx * 16 + 15, centerX)) - centerX;
        long dz = Math.max((long) cz * 16, Math.min((long) cz * 16 + 15, centerZ)) - centerZ;
        long radius = sizeBlocks / 2;
        // A radius of 0 keeps the center's chunk, as the square does.
        return dx * dx + dz * dz < Math.max(1, radius * radius);
    }

    /** Whether the run generates chunk (cx, cz): the same as {@link #containsChunk}. */
    boolean generates(int cx, int cz) {
        return containsChunk(cx, cz);
    }

    /** The tiles in the order the run generates them; only tiles holding a chunk of the area. */
    List<Tile> tiles() {
        // The list itself is returned, not a copy, so callers must not change it.
        return tiles;
    }

    /** The number of chunks in the area. */
    int totalChunks() {
        return totalChunks;
    }

    /** The number of the tile's chunks that lie in the area. */
    private int chunksIn(Tile tile) {
        // Visits every chunk of the tile, so the cost grows with the tile's area; the constructor
        // calls it once per tile.
        int count = 0;
        for (int x = tile.minChunkX(); x < tile.minChunkX() + tile.chunksX(); x++) {
            for (int z = tile.minChunkZ(); z < tile.minChunkZ() + tile.chunksZ(); z++) {
                if (containsChunk(x, z)) count++;
            }
        }
        return count;
    }
}
