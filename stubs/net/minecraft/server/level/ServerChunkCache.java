// Stand-in for Minecraft's ServerChunkCache: a level's chunk source, only what the mod calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelStorageSource;

public class ServerChunkCache implements LightChunkGetter {
    final ServerLevel level;
    public final ChunkMap chunkMap;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    /** The chunk source's own tasks for the server thread, apart from the server's queue. */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    ServerChunkCache(ServerLevel level, LevelStorageSource.LevelStorageAccess storage, Executor dispatcher,
            ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        // Every generator of the stand-in is noise based; its settings and the world seed make the noises.
        this.randomState = RandomState.create(((NoiseBasedChunkGenerator) generator).generatorSettings().value(), level.getSeed());
        this.chunkMap = new ChunkMap(level, storage, dispatcher, this);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return chunkMap.getLightEngine();
    }

    /**
     * The chunk at x, z; with {@code load} a chunk not held yet is loaded and held from now on
     * (tests hold chunks this way); loading runs on the server thread as one of the chunk source's
     * own tasks, as Minecraft's does.
     */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        // The status is ignored: whatever is held comes back, and loading reads storage but never
        // generates, where Minecraft brings the chunk up to the status.
        if (load && !level.getServer().isSameThread()) {
            CompletableFuture<ChunkAccess> loaded = CompletableFuture.supplyAsync(() -> getChunk(x, z, status, load), tasks::add);
            // The server thread runs it between ticks.
            level.getServer().execute(this::pollTask);
            return loaded.join();
        }
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.asLong(x, z));
        if (holder == null && load) {
            holder = chunkMap.hold(new ChunkPos(x, z));
        }
        return holder == null ? null : holder.getLastAvailable();
    }

    /** The chunk at x, z if it is held at full status, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        // There is no thread check here; Minecraft's getChunkNow gives null off the server thread.
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.asLong(x, z));
        return holder == null ? null : holder.getFullChunk();
    }

    /** The held chunk, or null. */
    @Override
    public LightChunk getChunkForLighting(int x, int z) {
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.asLong(x, z));
        LightChunk held = holder == null ? null : holder.getLastAvailable();
        return held;
    }

    @Override
    public BlockGetter getLevel() {
        return level;
    }

    /** Runs one of the chunk source's own waiting tasks, not the server's; false when none was waiting. */
    public boolean pollTask() {
        Runnable task = tasks.poll();
        if (task == null) {
            return false;
        }
        task.run();
        return true;
    }

    void save(boolean flush) {
        chunkMap.saveAllChunks(flush);
    }

    void close() throws IOException {
        save(true);
        chunkMap.close();
    }
}
