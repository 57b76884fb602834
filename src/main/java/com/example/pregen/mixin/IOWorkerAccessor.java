/*
 * Reaches three private parts of IOWorker: the RegionFileStorage behind it, the map of chunk
 * writes still queued by position, and submitTask. submitTask takes a supplier whose Either
 * carries either a value or an exception and returns a future. The pending map returned is the
 * worker's own field, so it reflects writes as they are queued and finished.
 */
package com.example.pregen.mixin;

import com.mojang.datafixers.util.Either;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The worker's region storage, its queue of pending writes, and its storage-thread task queue. */
@Mixin(IOWorker.class)
public interface IOWorkerAccessor {
    @Accessor("storage")
    RegionFileStorage pregen$getStorage();

    /** Values are the worker's private PendingStore entries, read through {@link PendingStoreAccessor}. */
    @Accessor("pendingWrites")
    Map<ChunkPos, ?> pregen$getPendingWrites();

    @Invoker("submitTask")
    <T> CompletableFuture<T> pregen$submitTask(Supplier<Either<T, Exception>> task);
}
