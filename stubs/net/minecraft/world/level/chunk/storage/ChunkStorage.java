// Stand-in for Minecraft's ChunkStorage: only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import com.example.pregen.mixin.ChunkStorageAccessor;
import com.mojang.datafixers.DataFixer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * A level's stored chunks, through its IO worker. The stand-in's chunks are always current, so the
 * fixer is not used. Implements the mod's accessor itself, as the mixin would make it.
 */
public class ChunkStorage implements AutoCloseable, ChunkStorageAccessor {
    private final IOWorker worker;

    public ChunkStorage(Path regionFolder, DataFixer fixer, boolean sync) {
        this.worker = new IOWorker(regionFolder, sync, "chunk");
    }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        return worker.loadAsync(pos);
    }

    public CompletableFuture<Void> write(ChunkPos pos, CompoundTag tag) {
        return worker.store(pos, tag);
    }

    public void flushWorker() {
        worker.synchronize(true).join();
    }

    @Override
    public void close() throws IOException {
        worker.close();
    }

    @Override
    public IOWorker pregen$getWorker() {
        return worker;
    }
}
