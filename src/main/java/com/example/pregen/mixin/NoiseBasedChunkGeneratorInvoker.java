/*
 * Invokers that let a caller run biome creation and the noise fill directly, in the order and on
 * the thread it chooses. callDoFill also takes the vertical cell range as the lowest cell Y and
 * the cell count.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The biome and noise steps without the executor hop of their public forms. */
@Mixin(NoiseBasedChunkGenerator.class)
public interface NoiseBasedChunkGeneratorInvoker {
    @Invoker("doCreateBiomes")
    void callDoCreateBiomes(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk);

    @Invoker("doFill")
    ChunkAccess callDoFill(Blender blender, StructureManager structures, RandomState random, ChunkAccess chunk,
            int minCellY, int cellCountY);
}
