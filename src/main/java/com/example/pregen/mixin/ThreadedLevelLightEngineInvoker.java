/*
 * Lets code outside the chunk map call the threaded light engine's private per-chunk status
 * update.
 */
package com.example.pregen.mixin;

import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ThreadedLevelLightEngine.class)
public interface ThreadedLevelLightEngineInvoker {
    /** Queues the release of the chunk's light data, as when the chunk map drops it. */
    @Invoker("updateChunkStatus")
    void callUpdateChunkStatus(ChunkPos pos);
}
