/*
 * Gives chunk IO a way to run storage tasks and reach region files when the IO worker does not
 * hold its region storage directly. submit queues each task on one shared daemon thread, and the
 * future it returns settles from the task's Either or from anything the task throws. storage()
 * finds the storage reflectively on its first call, in the worker or one object below it, and
 * keeps it as the mixin accessor type. queued always answers that nothing is queued.
 */
package com.example.pregen;

import com.example.pregen.mixin.RegionFileStorageAccessor;
import com.mojang.datafixers.util.Either;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

/**
 * Chunk IO for an IO worker whose region storage C2ME took over: the worker holds no region
 * storage of its own, so the storage is looked for among the worker's fields by its type, and
 * tasks run on a thread of ours, one at a time.
 */
final class C2meStorage implements WorldChunkIO.StorageThread {
    /** One thread for every such worker, so tasks never touch region files at the same time. */
    private static final ExecutorService THREAD = Executors.newSingleThreadExecutor(task -> {
        // Daemon, so a task still queued at shutdown does not keep the JVM alive.
        Thread thread = new Thread(task, "PreGen-C2ME-IO");
        thread.setDaemon(true);
        return thread;
    });

    private final IOWorker worker;
    /** Found on first use; only the storage thread reads and writes it. */
    private RegionFileStorageAccessor storage;

    private C2meStorage(IOWorker worker) {
        this.worker = worker;
    }

    static WorldChunkIO.StorageThread of(IOWorker worker) {
        // Reads through the worker itself need no storage, so it is looked for only when used.
        return new C2meStorage(worker);
    }

    /**
     * The region storage held by a field of {@code holder}, or one field deeper (in an object
     * another mod put on the worker); null when there is none.
     */
    private static RegionFileStorage find(Object holder, boolean deeper) throws ReflectiveOperationException {
        // Walks the class and then its superclasses, and stops at the first class whose name
        // starts with java. The first field found holding a storage wins.
        for (Class<?> type = holder.getClass(); type != null && !type.getName().startsWith("java."); type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Static fields are skipped, so only storage held by this object counts. Primitive
                // fields cannot hold one.
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                // On a field the module system keeps closed, setAccessible throws a
                // RuntimeException. storage() catches that and reports it with the worker.
                field.setAccessible(true);
                Object value = field.get(holder);
                if (value instanceof RegionFileStorage found) return found;
                // JDK types are not searched: their private fields cannot be opened.
                if (deeper && value != null && !value.getClass().getName().startsWith("java.")) {
                    // Passing false keeps the search to at most one object below the worker; a
                    // nested holder's own fields are scanned but never descended into.
                    RegionFileStorage inner = find(value, false);
                    if (inner != null) return inner;
                }
            }
        }
        return null;
    }

    @Override
    public <T> CompletableFuture<T> submit(Supplier<Either<T, Exception>> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        THREAD.execute(() -> {
            try {
                // A left value completes the future and a right exception fails it, so a task
                // reports failure without throwing.
                task.get().ifLeft(result::complete).ifRight(result::completeExceptionally);
            } catch (Throwable t) {
                // A throw from the supplier, errors included, also fails the future instead of
                // being lost on the executor thread.
                result.completeExceptionally(t);
            }
        });
        // Returned at once; callers join it to wait for the task.
        return result;
    }

    @Override
    public RegionFileStorageAccessor storage() {
        // Lazy lookup: the reflection cost is paid on the first call. A failed lookup throws and
        // caches nothing, so a later call searches again.
        if (storage == null) {
            RegionFileStorage found;
            try {
                found = find(worker, true);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                // Access and reflection failures become one IllegalStateException that names the
                // worker and keeps the cause.
                throw new IllegalStateException("Could not reach the chunk storage of " + worker + ": " + failure, failure);
            }
            if (found == null) {
                throw new IllegalStateException("The IO worker " + worker + " holds no region storage this mod can reach.");
            }
            // The cast goes through Object because the compiler does not see RegionFileStorage
            // implementing the accessor interface, which is added to it through the mixin.
            storage = (RegionFileStorageAccessor) (Object) found;
        }
        return storage;
    }

    /** C2ME keeps its save queue to itself, so no queued chunk can be seen or replaced from here. */
    @Override
    public WorldChunkIO.QueuedSave queued(ChunkPos pos) {
        // Null stands for no queued save, so every chunk is treated as not queued.
        return null;
    }
}
