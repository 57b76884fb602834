/*
 * Writes one block straight into a proto-chunk's section and updates the heightmaps its status
 * keeps. A null result tells the caller to use the normal write instead: once light initialisation
 * has begun, outside the build height, or while any needed heightmap is unprimed.
 */
package com.example.pregen.terrain;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public final class FastBlockWrites {

    public static volatile boolean enabled = true;

    private FastBlockWrites() {}

    public static BlockState setBeforeLight(ProtoChunk chunk, BlockPos pos, BlockState state) {
        ChunkStatus status = chunk.getStatus();
        if (status.isOrAfter(ChunkStatus.INITIALIZE_LIGHT)) return null;
        int y = pos.getY();
        if (y < chunk.getMinBuildHeight() || y >= chunk.getMaxBuildHeight()) return null;
        EnumSet<Heightmap.Types> heightmaps = status.heightmapsAfter();
        for (Heightmap.Types type: heightmaps) {
            if (!chunk.hasPrimedHeightmap(type)) return null;
        }

        LevelChunkSection sec = chunk.getSection(chunk.getSectionIndex(y));
        // Air written into an all-air section changes nothing, so the state itself is returned and
        // the section is left untouched.
        if (sec.hasOnlyAir() && state.is(Blocks.AIR)) return state;

        int x = pos.getX() & 15;
        int z = pos.getZ() & 15;
        // The section takes y & 15 (y = -37 gives 11), while the heightmap takes the absolute y.
        BlockState old = sec.setBlockState(x, y & 15, z, state, false);
        for (Heightmap.Types type: heightmaps) {
            chunk.getOrCreateHeightmapUnprimed(type).update(x, y, z, state);
        }
        return old;
    }
}
