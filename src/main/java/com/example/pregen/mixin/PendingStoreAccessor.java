/*
 * Reads and replaces the chunk data held by a write still waiting in the IO worker's queue, so
 * that queued data can be inspected or swapped before the worker writes it.
 */
package com.example.pregen.mixin;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The data of a write still waiting in the IO worker's queue. */
@Mixin(targets = "net.minecraft.world.level.chunk.storage.IOWorker$PendingStore")
public interface PendingStoreAccessor {
    @Accessor("data")
    CompoundTag pregen$getData();

    @Accessor("data")
    void pregen$setData(CompoundTag data);
}
