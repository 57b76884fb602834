// Stand-in for Minecraft's IOWorker: only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import com.example.pregen.mixin.IOWorkerAccessor;
import com.example.pregen.mixin.PendingStoreAccessor;
import com.mojang.datafixers.util.Either;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * Reads and writes one folder's region files on a thread of its own, one task at a time. Stores
 * wait in {@code pendingWrites} (oldest first) until the thread writes them, and reads find them
 * there first. Implements the mod's accessor itself, as the mixin would make it.
 */
public class IOWorker implements AutoCloseable, IOWorkerAccessor {
    private final RegionFileStorage storage;
    private final Map<ChunkPos, PendingStore> pendingWrites = new LinkedHashMap<>();
    private final ExecutorService thread;

    public IOWorker(Path folder, boolean sync, String name) {
        this.storage = new RegionFileStorage(folder, sync);
        // Minecraft's IOWorker runs its tasks through a mailbox on the shared IO pool, not on a
        // thread of its own as this stub does.
        this.thread = Executors.newSingleThreadExecutor(task -> {
            Thread worker = new Thread(task, "IO-Worker-" + name);
            worker.setDaemon(true);
            return worker;
        });
    }

    /** A store waiting to be written, and the future its writer waits on. */
    static final class PendingStore implements PendingStoreAccessor {
        private CompoundTag data;
        private final CompletableFuture<Void> result = new CompletableFuture<>();

        PendingStore(CompoundTag data) {
            this.data = data;
        }

        @Override
        public CompoundTag pregen$getData() {
            return data;
        }

        @Override
        public void pregen$setData(CompoundTag data) {
            this.data = data;
        }
    }

    /** Runs the task on the worker's thread; its left side completes the future, its right side fails it. */
    private <T> CompletableFuture<T> submitTask(Supplier<Either<T, Exception>> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        thread.execute(() -> {
            try {
                task.get().ifLeft(result::complete).ifRight(result::completeExceptionally);
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    @Override
    public RegionFileStorage pregen$getStorage() {
        return storage;
    }

    @Override
    public Map<ChunkPos, ?> pregen$getPendingWrites() {
        return pendingWrites;
    }

    @Override
    public <T> CompletableFuture<T> pregen$submitTask(Supplier<Either<T, Exception>> task) {
        return submitTask(task);
    }

    /** Queues the chunk's data; a later store of the same chunk replaces it while it still waits. */
    public CompletableFuture<Void> store(ChunkPos pos, CompoundTag data) {
        return submitTask(() -> {
            PendingStore pending = pendingWrites.computeIfAbsent(pos, ignored -> new PendingStore(data));
            pending.data = data;
            thread.execute(this::storePendingChunk);
            return Either.<CompletableFuture<Void>, Exception>left(pending.result);
        }).thenCompose(Function.identity());
    }

    /** Writes the oldest waiting store. */
    private void storePendingChunk() {
        Iterator<Map.Entry<ChunkPos, PendingStore>> oldest = pendingWrites.entrySet().iterator();
        if (!oldest.hasNext()) {
            return;
        }
        Map.Entry<ChunkPos, PendingStore> entry = oldest.next();
        oldest.remove();
        try {
            storage.write(entry.getKey(), entry.getValue().data);
            entry.getValue().result.complete(null);
        } catch (IOException | RuntimeException failure) {
            entry.getValue().result.completeExceptionally(failure);
        }
    }

    /** The stored chunk: a waiting store's data first, otherwise what the region file holds. */
    public CompletableFuture<Optional<CompoundTag>> loadAsync(ChunkPos pos) {
        return submitTask(() -> {
            PendingStore pending = pendingWrites.get(pos);
            if (pending != null) {
                return Either.left(Optional.ofNullable(pending.data));
            }
            try {
                return Either.left(Optional.ofNullable(storage.read(pos)));
            } catch (IOException | RuntimeException failure) {
                return Either.right(failure);
            }
        });
    }

    /** Writes every waiting store, and with {@code flush} forces the region files to disk. */
    public CompletableFuture<Void> synchronize(boolean flush) {
        return submitTask(() -> {
            while (!pendingWrites.isEmpty()) {
                storePendingChunk();
            }
            try {
                if (flush) {
                    storage.flush();
                }
                return Either.left(null);
            } catch (IOException failure) {
                return Either.right(failure);
            }
        });
    }

    /** Writes what waits, closes the region files and stops the thread. */
    @Override
    public void close() throws IOException {
        // Minecraft's IOWorker ignores every close after the first and only logs a failure to
        // close the region files. This stub throws that failure, and a second call submits to the
        // already shut-down executor, which rejects the task.
        CompletableFuture<Void> closed = synchronize(true).thenCompose(ignored -> submitTask(() -> {
            try {
                storage.close();
                return Either.left(null);
            } catch (IOException failure) {
                return Either.right(failure);
            }
        }));
        try {
            closed.join();
        } catch (java.util.concurrent.CompletionException failure) {
            throw failure.getCause() instanceof IOException io ? io : new IOException(failure.getCause());
        } finally {
            thread.shutdown();
        }
    }
}
