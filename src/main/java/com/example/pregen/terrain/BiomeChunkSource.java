package com.example.pregen.terrain;

import net.minecraft.world.level.chunk.ChunkAccess;

/** A noise biome source that can hand out the chunk holding the biomes it answers from. */
public interface BiomeChunkSource {
    /** The chunk at BIOMES status or later, or null when it is not there. */
    ChunkAccess pregen$getBiomeChunk(int chunkX, int chunkZ);
}
