package com.example.pregen;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;

/** A light engine that takes a chunk with its light already computed, in one task. */
public interface LitChunkTaker {
    /**
     * Hands over the chunk with its block and sky light, one layer per light section.
     *
     * @return done once the engine holds the light; null when the engine declines, and then the
     *         light goes in section by section
     */
    CompletableFuture<?> pregen$takeLitChunk(ChunkAccess chunk, DataLayer[] block, DataLayer[] sky);
}
