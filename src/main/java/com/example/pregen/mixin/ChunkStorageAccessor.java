/*
 * Exposes the IOWorker that a ChunkStorage uses for chunk reads and writes; IOWorkerAccessor
 * reaches its internals.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkStorage.class)
public interface ChunkStorageAccessor {
    @Accessor("worker")
    IOWorker pregen$getWorker();
}
