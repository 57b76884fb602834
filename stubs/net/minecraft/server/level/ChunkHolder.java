// Stand-in for Minecraft's ChunkHolder: one chunk the server holds. The stand-in holds a chunk whole,
// with no generation or save in flight.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkHolder {
    private final ChunkPos pos;
    private final ChunkAccess chunk;

    ChunkHolder(ChunkPos pos, ChunkAccess chunk) {
        this.pos = pos;
        this.chunk = chunk;
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** Completes once the saves in flight are done; none are on the stand-in. */
    public CompletableFuture<ChunkAccess> getChunkToSave() {
        return CompletableFuture.completedFuture(chunk);
    }

    public ChunkAccess getLastAvailable() {
        return chunk;
    }

    /** The chunk when it is at full status, else null. */
    public LevelChunk getFullChunk() {
        return chunk instanceof LevelChunk full ? full : null;
    }

    /** Why a chunk could not be loaded. */
    public interface ChunkLoadingFailure {
    }
}
