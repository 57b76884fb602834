// Stand-in for Minecraft's LightChunk: only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

/** A chunk as the light engine reads it: its blocks and where sky light starts in each column. */
public interface LightChunk extends BlockGetter {
    /**
     * Minecraft's LightChunk also declares findBlockLightSources, which this stub leaves out.
     */
    ChunkSkyLightSources getSkyLightSources();
}
