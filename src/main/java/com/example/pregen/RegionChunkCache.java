/*
 * A fixed square of chunk slots, SIDE by SIDE around one center chunk, lets a single region
 * remember chunks it has already found. A caller turns a position into a slot with slot, reads it
 * with get, and fills it with put. A slot of -1 means outside and must not be passed to get or
 * put. There is no locking.
 */
package com.example.pregen;

import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The chunks a generation region has looked up, in slots around its center, so repeated lookups
 * skip the region's own search. Used by one region, on one thread.
 */
public final class RegionChunkCache {
    /** How far the slots reach from the center: the widest neighborhood a step reads. */
    private static final int RADIUS = InMemoryChunkGrid.STRUCTURE_REFERENCE_RANGE;
    private static final int SIDE = 2 * RADIUS + 1;

    /** For regions outside any grid: no slots, every position is outside. */
    public static final RegionChunkCache NONE = new RegionChunkCache(0, 0, null);

    private final int centerX;
    private final int centerZ;
    private final ChunkAccess[] chunks;

    private RegionChunkCache(int centerX, int centerZ, ChunkAccess[] chunks) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.chunks = chunks;
    }

    /** Empty slots around chunk (cx, cz). */
    public static RegionChunkCache around(int cx, int cz) {
        // A new array starts all null, so get answers null for every slot until put fills it.
        return new RegionChunkCache(cx, cz, new ChunkAccess[SIDE * SIDE]);
    }

    /** The slot of chunk (cx, cz); negative when it lies outside the slots. */
    public int slot(int cx, int cz) {
        int dx = cx - centerX + RADIUS;
        int dz = cz - centerZ + RADIUS;
        // With RADIUS r, the center gives dx = dz = r. A chunk r+1 to the east gives dx = SIDE and
        // is outside. The null test makes NONE answer -1 for every position.
        if (chunks == null || dx < 0 || dx >= SIDE || dz < 0 || dz >= SIDE) return -1;
        // Row-major in x, then z, so slots run from 0 to SIDE*SIDE-1.
        return dx * SIDE + dz;
    }

    /** The chunk in the slot, or null while it is empty. */
    public ChunkAccess get(int slot) {
        return chunks[slot];
    }

    public void put(int slot, ChunkAccess chunk) {
        chunks[slot] = chunk;
    }
}
