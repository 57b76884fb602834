/*
 * Brackets buildSurface. At its head, if a terrain generation context is active, the surface biome
 * handoff is opened (when enabled and allowed by the compat check) and the deep surface plan
 * begins with the rule source being applied. At every return both are closed, whether or not
 * anything was opened. While they are open, the column loop's first block read is redirected so
 * heights below a floor column's floor read as air. This skips the work the deep surface columns
 * have already done.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.SurfaceBiomes;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.BlockColumn;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens and closes the surface shortcuts around one chunk's surface step: the surface biomes for the
 * context built in it, the deep surface plan for its rules, and the floor below which the column's
 * rules have nothing left to do.
 */
@Mixin(SurfaceSystem.class)
public abstract class SurfaceSystemMixin {

    /**
     * One full descriptor shared by all three injections, so they always hook the same
     * buildSurface overload.
     */
    @Unique private static final String pregen$BUILD_SURFACE =
            "buildSurface(Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/biome/BiomeManager;Lnet/minecraft/core/Registry;ZLnet/minecraft/world/level/levelgen/WorldGenerationContext;Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/levelgen/NoiseChunk;Lnet/minecraft/world/level/levelgen/SurfaceRules$RuleSource;)V";

    @Inject(method = pregen$BUILD_SURFACE, at = @At("HEAD"))
    private void pregen$beginSurface(RandomState random, BiomeManager biomeManager, Registry<Biome> biomes,
            boolean legacyRandom, WorldGenerationContext generation, ChunkAccess chunk, NoiseChunk noiseChunk,
            SurfaceRules.RuleSource rules, CallbackInfo ci) {
        // Outside an active terrain generation context nothing is opened, and the surface is built
        // as usual.
        if (!TerrainGenerationContext.isActive()) {
            return;
        }
        // The context this step builds picks the handoff up in its constructor.
        if (SurfaceBiomes.enabled && WorldgenCompat.surfaceShortcutsAllowed()) {
            SurfaceBiomes.beginSurface(biomeManager, chunk);
        }
        // Begins even when the biome shortcut is off or not allowed; the two shortcuts are
        // independent.
        DeepSurface.begin(rules);
    }

    /** Runs on every return, so a step that took no shortcut leaves nothing behind either. */
    @Inject(method = pregen$BUILD_SURFACE, at = @At("RETURN"))
    private void pregen$endSurface(RandomState random, BiomeManager biomeManager, Registry<Biome> biomes,
            boolean legacyRandom, WorldGenerationContext generation, ChunkAccess chunk, NoiseChunk noiseChunk,
            SurfaceRules.RuleSource rules, CallbackInfo ci) {
        // Runs unconditionally, including for steps that began outside an active context, so both
        // end calls must cope with nothing having begun.
        SurfaceBiomes.endSurface();
        DeepSurface.end();
    }

    /**
     * The column loop's read of each height, from the top down. Below the floor the deep surface
     * columns have already written what the rules would, so those heights read as air: the loop
     * then only resets its counters, which nothing above reads again. The stone depth scan (the
     * second read) still sees the real blocks.
     */
    @Redirect(
            method = pregen$BUILD_SURFACE,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/BlockColumn;getBlock(I)Lnet/minecraft/world/level/block/state/BlockState;",
                    ordinal = 0),
            require = 0)
    private BlockState pregen$aboveFloor(BlockColumn column, int y) {
        // Only columns that carry a floor are affected. Other BlockColumns, and heights at or
        // above the floor, read the real block. Example: with floor 10, reads at y = 9 and below
        // return air, while y = 10 reads normally. With require = 0, a method without this call
        // builds without the floor shortcut.
        if (column instanceof DeepSurface.FloorColumn floor && y < floor.pregen$floor()) {
            return Blocks.AIR.defaultBlockState();
        }
        return column.getBlock(y);
    }
}
