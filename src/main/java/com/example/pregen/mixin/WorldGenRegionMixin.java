/*
 * Adapts world gen regions whose center lies inside an in-memory grid. Chunks the region does not
 * hold are served from the grid, and so is the difficulty at positions in such chunks. The
 * old-chunk scan returns false early when the grid allows it. At construction, a FEATURES region
 * may swap its plain BiomeManager for FeatureBiomes and get an OreHeights instance, exposed
 * through OreHeights.Region. Every grid check goes through InMemoryChunkGrid.owning with the level
 * and the region's chunk list.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;
import com.example.pregen.terrain.BiomeChunkSource;
import com.example.pregen.terrain.FeatureBiomes;
import com.example.pregen.terrain.OreHeights;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Serves grid chunks, feature biomes, ore heights and difficulty to regions inside an in-memory grid. */
@Mixin(WorldGenRegion.class)
public abstract class WorldGenRegionMixin implements BiomeChunkSource, OreHeights.Region {

    @Shadow
    @Final
    private ServerLevel level;

    @Shadow
    @Final
    private List<ChunkAccess> cache;

    /**
     * Marked mutable so the constructor injection can replace the final manager.
     */
    @Shadow
    @Final
    @Mutable
    private BiomeManager biomeManager;

    @Shadow @Final private ChunkStatus generatingStatus;

    /** Set only for FEATURES regions inside a grid. */
    @Unique private OreHeights pregen$oreHeights;

    @Shadow
    public abstract boolean hasChunk(int chunkX, int chunkZ);

    @Shadow
    public abstract ChunkPos getCenter();

    /** Skips the old-chunk scan when the owning grid says the blending scan can be skipped. */
    @Inject(method = "isOldChunkAround", at = @At("HEAD"), cancellable = true)
    private void pregen$skipDiskScanForFreshGrid(ChunkPos center, int searchRange, CallbackInfoReturnable<Boolean> cir) {
        // Only scans centered on this region's own center can be cut short; any other center runs
        // the normal scan.
        InMemoryChunkGrid grid = center.equals(getCenter())
                ? InMemoryChunkGrid.owning(level, cache)
                : null;
        if (grid != null && grid.canSkipBlendingScan(cache, center, searchRange)) {
            // Reports that no old chunk is around, skipping the scan entirely.
            cir.setReturnValue(false);
        }
    }

    /** Chunks outside the region come from the grid when the region's center lies inside it. */
    @Inject(
            method = "getChunk(IILnet/minecraft/world/level/chunk/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;",
            at = @At("HEAD"),
            cancellable = true)
    private void onGetChunk(int x, int z, ChunkStatus chunkStatus, boolean create, CallbackInfoReturnable<ChunkAccess> cir) {
        // Chunks the region holds keep the vanilla path; only positions outside it are offered to
        // the grid.
        if (hasChunk(x, z)) {
            return;
        }
        InMemoryChunkGrid grid = InMemoryChunkGrid.owning(level, cache);
        if (grid != null) {
            ChunkPos center = getCenter();
            if (grid.isInsideGrid(center.x, center.z)) {
                // Whatever status or create flag was asked for, the result is what
                // getChunkOrFallback returns, and the vanilla lookup is skipped.
                cir.setReturnValue(grid.getChunkOrFallback(x, z));
            }
        }
    }

    /** In FEATURES regions inside a grid, replaces the vanilla biome manager with {@link FeatureBiomes}. */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$featureBiomes(CallbackInfo ci) {
        // The exact class check leaves any BiomeManager subclass already in place untouched, so
        // only the plain vanilla manager is replaced.
        if (FeatureBiomes.enabled
                && generatingStatus == ChunkStatus.FEATURES
                && biomeManager.getClass() == BiomeManager.class
                && pregen$insideGrid()
                && com.example.pregen.WorldgenCompat.surfaceShortcutsAllowed()) {
            BiomeManagerAccessor access = (BiomeManagerAccessor) biomeManager;
            // Built from the old manager's noise biome source and biome zoom seed, read through
            // the accessor.
            biomeManager = new FeatureBiomes(access.pregen$getNoiseBiomeSource(), access.pregen$getBiomeZoomSeed());
        }
    }

    /** Whether this region's center lies inside an in-memory grid. */
    @Unique
    private boolean pregen$insideGrid() {
        InMemoryChunkGrid grid = InMemoryChunkGrid.owning(level, cache);
        ChunkPos center = getCenter();
        return grid != null && grid.isInsideGrid(center.x, center.z);
    }

    /** Creates the ore heights for FEATURES regions inside a grid. */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$oreHeights(CallbackInfo ci) {
        if (OreHeights.enabled
                && generatingStatus == ChunkStatus.FEATURES
                && pregen$insideGrid()
                && com.example.pregen.WorldgenCompat.oreHeightsAllowed()) {
            // Given this region itself; set only when every condition holds, so pregen$oreHeights
            // returns null in all other regions.
            pregen$oreHeights = new OreHeights((WorldGenRegion) (Object) this);
        }
    }

    @Override
    public OreHeights pregen$oreHeights() {
        return pregen$oreHeights;
    }

    /** The chunk at BIOMES status, without requiring it. */
    @Override
    public ChunkAccess pregen$getBiomeChunk(int chunkX, int chunkZ) {
        // This goes through the region's four-argument getChunk, so onGetChunk above can answer
        // from the grid for chunks outside the region. Passing false for create means no chunk is
        // required.
        return ((net.minecraft.world.level.LevelReader) this).getChunk(
                chunkX, chunkZ, ChunkStatus.BIOMES, false);
    }

    @Inject(method = "getCurrentDifficultyAt(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/DifficultyInstance;",
            at = @At("HEAD"), cancellable = true)
    private void onGetCurrentDifficultyAt(BlockPos blockPos, CallbackInfoReturnable<DifficultyInstance> cir) {
        int cx = SectionPos.blockToSectionCoord(blockPos.getX());
        int cz = SectionPos.blockToSectionCoord(blockPos.getZ());
        // Positions in chunks the region holds keep the vanilla difficulty.
        if (hasChunk(cx, cz)) {
            return;
        }
        InMemoryChunkGrid grid = InMemoryChunkGrid.owning(level, cache);
        if (grid != null) {
            ChunkPos center = getCenter();
            // The level's difficulty, day time and moon brightness are used, with 0 as the
            // inhabited time.
            if (grid.isInsideGrid(center.x, center.z)) {
                // Inside the grid the difficulty is built without inhabited time.
                cir.setReturnValue(new DifficultyInstance(
                        this.level.getDifficulty(), this.level.getDayTime(), 0L, this.level.getMoonBrightness()));
            }
        }
    }
}
