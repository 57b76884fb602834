/*
 * Reads private state of a noise chunk as it stands at the call: the block where the cell being
 * filled starts on each axis, that cell's width and height, and the chunk's blender.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The bounds of the cell a noise chunk is filling, and its blender. */
@Mixin(NoiseChunk.class)
public interface NoiseChunkAccessor {
    @Accessor("cellStartBlockX")
    int pregen$getCellStartBlockX();

    @Accessor("cellStartBlockY")
    int pregen$getCellStartBlockY();

    @Accessor("cellStartBlockZ")
    int pregen$getCellStartBlockZ();

    @Accessor("cellWidth")
    int pregen$getCellWidth();

    @Accessor("cellHeight")
    int pregen$getCellHeight();

    @Accessor("blender")
    Blender pregen$getBlender();
}
