// Stand-in for Minecraft's EntityStorage: only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import com.mojang.datafixers.DataFixer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityPersistentStorage;

/** A level's entities store: region files of its own, through its own IO worker. */
public class EntityStorage implements EntityPersistentStorage<Entity> {
    private final IOWorker worker;

    public EntityStorage(ServerLevel level, Path folder, DataFixer fixer, boolean sync, Executor executor) {
        // The level, fixer and executor are dropped here. Minecraft's EntityStorage keeps them to
        // load and store entity chunks.
        this.worker = new IOWorker(folder, sync, "entities");
    }

    @Override
    public void flush(boolean sync) {
        worker.synchronize(sync).join();
    }

    @Override
    public void close() throws IOException {
        worker.close();
    }
}
