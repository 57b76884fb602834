/*
 * Swaps the light check that a proto chunk's setBlockState makes after a block change for one that
 * is skipped while a chunk grid is placing features. At any other time the call goes on to the
 * engine unchanged. The redirect is optional, so a setBlockState without that call is left as it
 * is.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Places features dark: while a grid places features, block writes queue no light checks. The grid
 * lights its chunks from their blocks afterwards, and its placeholder chunks around the grid have no
 * light engine at all.
 */
@Mixin(ProtoChunk.class)
public abstract class ProtoChunkMixin {

    @Redirect(
            method = "setBlockState",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/lighting/LevelLightEngine;checkBlock(Lnet/minecraft/core/BlockPos;)V"),
            require = 0)
    private void pregen$checkUnlessDark(LevelLightEngine engine, BlockPos pos) {
        if (!InMemoryChunkGrid.placingFeatures()) {
            engine.checkBlock(pos);
        }
    }
}
