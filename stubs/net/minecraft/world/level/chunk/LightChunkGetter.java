// Stand-in for Minecraft's LightChunkGetter: only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

/** Where a light engine finds chunks; null where it has none. */
public interface LightChunkGetter {
    LightChunk getChunkForLighting(int chunkX, int chunkZ);

    BlockGetter getLevel();
}
