/*
 * Puts a slot cache in front of a world gen region's chunk lookups when the region's center lies
 * inside an in-memory grid. The cache is picked on first use: RegionChunkCache.around the center,
 * or RegionChunkCache.NONE otherwise. getChunk(x, z) fills an empty slot from the region's full
 * lookup and returns the stored chunk after that. getBlockState only reads slots that are already
 * filled and never fills one. A negative slot sends the call to the normal lookup.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;
import com.example.pregen.RegionChunkCache;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Caches chunk lookups of regions whose center lies inside an in-memory grid. */
@Mixin(value = WorldGenRegion.class, priority = 1100)
public abstract class WorldGenRegionChunkCacheMixin {

    @Shadow
    @Final
    private ServerLevel level;

    @Shadow
    @Final
    private List<ChunkAccess> cache;

    /**
     * Null until the first lookup, then fixed for the region's life.
     */
    @Unique private RegionChunkCache pregen$chunks;

    @Shadow
    public abstract ChunkPos getCenter();

    /** Serves getChunk(x, z) from the slot cache, filling the slot on a miss. */
    @Redirect(
            method = "getChunk(II)Lnet/minecraft/world/level/chunk/ChunkAccess;",
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "Lnet/minecraft/server/level/WorldGenRegion;getChunk(IILnet/minecraft/world/level/chunk/ChunkStatus;)Lnet/minecraft/world/level/chunk/ChunkAccess;"),
            require = 0)
    private ChunkAccess pregen$cachedChunk(WorldGenRegion region, int cx, int cz, ChunkStatus status) {
        RegionChunkCache chunks = pregen$chunkCache();
        // A negative slot means the position has no slot, and the region's own lookup runs
        // uncached.
        int slot = chunks.slot(cx, cz);
        if (slot < 0) {
            return region.getChunk(cx, cz, status);
        }
        ChunkAccess cached = chunks.get(slot);
        // An empty slot is a miss. Later getChunk(x, z) calls for the same slot get the chunk
        // stored here, whatever status they pass.
        if (cached == null) {
            cached = region.getChunk(cx, cz, status);
            chunks.put(slot, cached);
        }
        return cached;
    }

    /** Block reads use the cached chunk when the slot is already filled. */
    @Redirect(
            method = "getBlockState",
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "Lnet/minecraft/server/level/WorldGenRegion;getChunk(II)Lnet/minecraft/world/level/chunk/ChunkAccess;"),
            require = 0)
    private ChunkAccess pregen$cachedChunkForRead(WorldGenRegion region, int cx, int cz) {
        RegionChunkCache chunks = pregen$chunkCache();
        int slot = chunks.slot(cx, cz);
        if (slot < 0) {
            return region.getChunk(cx, cz);
        }
        ChunkAccess cached = chunks.get(slot);
        // Nothing is stored on this path, so only getChunk(x, z) fills slots; an unfilled slot
        // costs a normal lookup every time.
        return cached != null ? cached : region.getChunk(cx, cz);
    }

    @Unique
    private RegionChunkCache pregen$chunkCache() {
        RegionChunkCache chunks = pregen$chunks;
        if (chunks == null) {
            ChunkPos center = getCenter();
            // The grid is found from the level and the region's chunk list, and the center test is
            // made only once, here.
            InMemoryChunkGrid grid = InMemoryChunkGrid.owning(level, cache);
            chunks = grid != null && grid.isInsideGrid(center.x, center.z)
                    ? RegionChunkCache.around(center.x, center.z)
                    : RegionChunkCache.NONE;
            pregen$chunks = chunks;
        }
        return chunks;
    }
}
