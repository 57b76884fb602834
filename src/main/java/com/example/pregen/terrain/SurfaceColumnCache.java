/*
 * Caches the block states of one x, z column of a proto-chunk, loading a 16-block section on first
 * read and tracking loaded sections in a 64-bit mask. get serves reads within the cached chunk's
 * build height and otherwise falls back to chunk.getBlockState; moving to another column clears
 * the mask. emptyBefore and written keep the cache in step with writes, and OFF, holding no chunk,
 * makes every method fall through or do nothing.
 */
package com.example.pregen.terrain;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;

public final class SurfaceColumnCache {

    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.surfaceColumn", "true"));

    public static final SurfaceColumnCache OFF = new SurfaceColumnCache(null, 0, 0);

    private final ProtoChunk chunk;
    private final int minY;
    private final BlockState[] blocks;
    /**
     * An x of MIN_VALUE makes the first get reset the mask.
     */
    private int x = Integer.MIN_VALUE, z;
    private long filled;

    private SurfaceColumnCache(ProtoChunk chunk, int minY, int height) {
        this.chunk = chunk;
        this.minY = minY;
        this.blocks = new BlockState[height];
    }

    public static SurfaceColumnCache create(ChunkAccess chunk) {
        // More than 64 sections would not fit in the mask, and only exact ProtoChunk instances are
        // cached.
        if (chunk.getClass() != ProtoChunk.class || chunk.getSectionsCount() > 64) return OFF;
        return new SurfaceColumnCache((ProtoChunk) chunk, chunk.getMinBuildHeight(), chunk.getSectionsCount() * 16);
    }

    public BlockState get(ChunkAccess chunk, BlockPos pos) {
        // Example: minY = -64 and block y 70 give y = 134, section 8, entry 134.
        int y = pos.getY() - minY;
        if (chunk != this.chunk || y < 0 || y >= blocks.length) return chunk.getBlockState(pos);

        int x = pos.getX(), z = pos.getZ();
        if (x != this.x || z != this.z) {
            this.x = x;
            this.z = z;
            filled = 0;
        }
        int section = y >> 4;
        if ((filled & (1L << section)) == 0) fill(section);
        return blocks[y];
    }

    private void fill(int section) {
        LevelChunkSection sec = chunk.getSection(section);
        int base = section << 4;
        if (sec.hasOnlyAir()) {
            Arrays.fill(blocks, base, base + 16, Blocks.AIR.defaultBlockState());
        } else {
            int localX = x & 15, localZ = z & 15;
            for (int y = 0; y < 16; y++) blocks[base + y] = sec.getBlockState(localX, y, localZ);
        }
        filled |= 1L << section;
    }

    /**
     * Reports whether the section holding pos is all air now; read before a write, it gives the
     * wasEmpty value written takes.
     */
    public boolean emptyBefore(BlockPos pos) {
        int y = pos.getY() - minY;
        return chunk != null && y >= 0 && y < blocks.length && chunk.getSection(y >> 4).hasOnlyAir();
    }

    public void written(BlockPos pos, boolean wasEmpty) {
        int y = pos.getY() - minY;
        if (chunk == null || pos.getX() != x || pos.getZ() != z || y < 0 || y >= blocks.length) return;
        int section = y >> 4;
        if ((filled & (1L << section)) == 0) return;
        LevelChunkSection sec = chunk.getSection(section);
        // An all-air section before or after the write is dropped from the mask so it reloads;
        // otherwise only the written entry is refreshed.
        if (wasEmpty || sec.hasOnlyAir()) {
            filled &= ~(1L << section);
        } else {
            blocks[y] = sec.getBlockState(x & 15, y & 15, z & 15);
        }
    }
}
