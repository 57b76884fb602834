// Stand-in for Minecraft's LevelReader: only what the mod and the stand-ins call.
package net.minecraft.world.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

/** A level chunks can be asked from. */
public interface LevelReader extends BlockGetter {

    /** The chunk at the status or later; null when it is not there and {@code create} is false. */
    ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean create);

    default ChunkAccess getChunk(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
    }
}
