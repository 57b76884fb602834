/*
 * Mixin invokers and accessor for ChunkMap's private lookups. They cover holders by packed chunk
 * position from the updating map and from the visible map, the map of holders waiting to unload,
 * and the queue-level supplier for a position. The unload map returned is the chunk map's own
 * field.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.function.IntSupplier;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The chunk map's holders by position, and the queue level the light engine sorts by. */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    @Invoker("getUpdatingChunkIfPresent")
    ChunkHolder pregen$getUpdatingChunk(long pos);

    @Invoker("getVisibleChunkIfPresent")
    ChunkHolder pregen$getVisibleChunk(long pos);

    @Accessor("pendingUnloads")
    Long2ObjectLinkedOpenHashMap<ChunkHolder> pregen$getPendingUnloads();

    @Invoker("getChunkQueueLevel")
    IntSupplier pregen$getChunkQueueLevel(long pos);
}
