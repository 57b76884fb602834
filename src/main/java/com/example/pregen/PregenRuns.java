package com.example.pregen;

import com.mojang.math.OctahedralGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Owns the single shared Ultra Fast Pregen run: starting, stopping and resuming one. */
public final class PregenRuns {
    /** The largest absolute block coordinate a run may reach. */
    static final long MAX_WORLD_COORDINATE = 29_999_984L;
    /** The current run, or the one that last ran; null before any start. */
    private static volatile DynamicBatchPreGen activeTask;
    /** The running server, so /pregen works while no player stands in any world. */
    static volatile MinecraftServer server;
    /** The server the startup resume check already ran for. */
    private static volatile MinecraftServer checkedForResume;
    // The save file's auto_resumes guard (PreGenSaveFile): after this many
    // automatic continuations in a row, the run is no longer continued on
    // restart; /pregen resume still continues it by hand.
    static final int MAX_AUTO_RESUMES = 3;
    /** How long a stopping server waits for the batch being saved to reach the disk. */
    static final int SERVER_STOP_WAIT_SECONDS = 20;

    /** Outcome of a start attempt: a message chat can show and commands act on. */
    record Result(boolean started, String message, boolean warning, DynamicBatchPreGen task) {
        /**
         * warning=false: the message is a refusal of the request.
         */
        static Result refused(String message) {
            return new Result(false, message, false, null); }
        /** A note: nothing was started, but the message is neither an error nor a refusal. */
        static Result note(String message) {
            // warning=true marks it as informational for chat, and no task is returned.
            return new Result(false, message, true, null); }
    }

    private PregenRuns() {}

    /** Remember the running server, so /pregen works while no player stands in any world. */
    public static void onServerCreated(MinecraftServer created) {
        server = created;    }

    /**
     * Startup resume check, run once per server from its first tick. When Ultra
     * Fast Pregen is on and resume_after_restart is set, an unfinished run that
     * was not stopped on purpose is continued. Afterwards API listeners learn
     * that the server has started.
     */
    public static void onServerTick(MinecraftServer ticking) {
        // Compared by identity, so a new server instance (another world opened in the same JVM)
        // gets its own check.
        if (checkedForResume == ticking) {
            return;
        }
        try {
            if (Parts.ufpOn() && PreGenConfig.load().resumeAfterRestart) {
                resumeAfterRestart(ticking);
            }
        } catch (RuntimeException failure) {
            PreGenMod.LOGGER.warn("[PreGen] Could not check for a run to continue after the restart", failure);
        } finally {
            // Whatever went wrong above, the check ran: the next tick must not
            // run it again.
            checkedForResume = ticking;
        }
        // Reached only on the first tick of each server, so listeners hear it once per server even
        // when the check failed.
        PregenApiImpl.fireServerStarted();
    }

    /** True once the startup check already ran for {@code candidate}. */
    static boolean checkedForResume(MinecraftServer candidate) {
        return checkedForResume == candidate;
    }

    /**
     * Continue an unfinished run once {@code server} starts again. Looks through
     * the save file of every level for a recorded run whose seed did not change
     * and which neither completed nor was stopped on purpose. Such a run is
     * continued unless it was already continued automatically
     * {@code MAX_AUTO_RESUMES} times in a row.
     *
     * @return what was done, for the startup log; null when nothing was
     *         to be done.
     */
    static synchronized String resumeAfterRestart(MinecraftServer server) {
        if (isRunning()) {
            return null;     // a run is active already
        }
        // Returns at the first level that has a run to continue, or that hits the guard. At most
        // one run is continued, and later levels are not looked at.
        for (ServerLevel level : server.getAllLevels()) {
            PreGenSaveFile record;
            try {
                record = PreGenSaveFile.load(level);
            } catch (java.io.IOException | RuntimeException failure) {
                // An unreadable save file is skipped silently at startup; /pregen resume reports
                // the same failure instead.
                continue;
            }
            if (record.seedChanged() || !record.hasLastRun()) {
                continue;
            }
            if (record.lastCompleted() || record.lastStopped()) {
                continue;    // finished, or stopped on purpose
            }
            String area = String.format("%s centered on [%d, %d] in %s",
                areaText(record.lastSizeBlocks(), record.lastShape()),
                record.lastCenterX(), record.lastCenterZ(), level.dimension().location());
            // The guard: too many automatic continuations in a row; the file is
            // kept, so /pregen resume can still continue the run.
            if (record.autoResumes() >= MAX_AUTO_RESUMES) {
                String message = "Not continuing the run (" + area
                    + ") after this restart: the last " + MAX_AUTO_RESUMES
                    + " restarts continued it without saving a batch."
                    + " /pregen resume continues it by hand.";
                PreGenMod.LOGGER.warn("[PreGen] " + message);
                return message;
            }
            // Counted whether the attempt starts or gets refused.
            record.countAutoResume();
            try {
                record.save();
            } catch (java.io.IOException | RuntimeException failure) {
                // A failed write is only logged; the run is still started.
                PreGenMod.LOGGER.warn("[PreGen] Could not write the save file {}", record.file(), failure);
            }
            // Through start() like /pregen resume: same validation, same warnings.
            Result started = start(level, record.lastSizeBlocks(), record.lastShape(),
                record.lastCenterX(), record.lastCenterZ(), false, 0, false, true, true);
            String message = started.started()
                ? "Continuing the run cut short by the last server stop (" + area
                    + "); /pregen stop stops it."
                : "Could not continue the run (" + area + "): " + started.message();
            PreGenMod.LOGGER.info("[PreGen] " + message);
            return message;
        }
        return null;
    }

    /**
     * Called when a server stops: tells API listeners, forgets the server and
     * stops a run still going in one of its levels, waiting a bounded time for
     * the batch being saved. The active run is then cleared.
     */
    public static void onServerStopping(MinecraftServer stopping) {
        // The API hears it first.
        PregenApiImpl.fireServerStopping();
        // Only the server being stopped is forgotten; a newer one that was already registered
        // stays.
        if (server == stopping) {
            server = null;
        }
        DynamicBatchPreGen task = activeTask;
        if (task == null) {
            return;
        }
        // A run in another server's level is left going.
        if (task.isRunning() && task.getLevel().getServer() == stopping) {
            stopForServer(stopping, task);
        }
        // Cleared under the same lock start() holds, and only if it is still the task read above,
        // so a run started meanwhile is never dropped.
        synchronized (PregenRuns.class) {
            if (activeTask == task) {
                activeTask = null;
            }
        }
    }

    /**
     * The stop of one run, bounded: the batch being saved is waited for up to
     * {@code SERVER_STOP_WAIT_SECONDS}. What is lost is the batch being
     * generated; it is generated again when the run continues (see
     * {@link #resumeAfterRestart}, or /pregen resume).
     */
    static void stopForServer(MinecraftServer stopping, DynamicBatchPreGen task) {
        PreGenMod.LOGGER.info("[PreGen] The server is stopping: the run stops"
            + " once the batch being saved is on disk (up to {} s){}",
            SERVER_STOP_WAIT_SECONDS,
            PreGenConfig.load().resumeAfterRestart
                ? " and continues from there when the server starts again."
                : "; /pregen resume continues it from there"
                    + " (resume_after_restart=false).");
        task.stopForServer();
        // Decided once before the loop. The levels' task queues are drained only when the stop
        // runs on the server thread itself.
        boolean serverThread = stopping.isSameThread();
        long deadline = System.nanoTime()
            + java.util.concurrent.TimeUnit.SECONDS.toNanos(SERVER_STOP_WAIT_SECONDS);
        boolean ended = false;
        try {
            // The assignment inside the condition keeps the last awaitEnd result in ended, so
            // after the loop it tells whether the run ended or the deadline passed. Comparing the
            // difference of nanoTime values with zero, rather than the two values directly, stays
            // correct if the counter wraps.
            while (!(ended = task.awaitEnd(1)) && System.nanoTime() - deadline < 0) {
                if (serverThread) {        // drain the levels' tasks too in case the run waits for them
                    for (ServerLevel level : stopping.getAllLevels()) {
                        level.getChunkSource().pollTask();
                    }
                }
            }
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored for the caller. ended stays false, so the run is
            // detached as if the wait had timed out.
            Thread.currentThread().interrupt();
        }
        if (!ended) {
            // The save did not finish in time: let the run go on without us.
            task.detach();
            PreGenMod.LOGGER.warn("[PreGen] The batch being saved did not finish"
                + " within {} s; it is generated again when the run continues.",
                SERVER_STOP_WAIT_SECONDS);
        }
    }

    /** The current run, or the one that last ran; null before any start. */
    static DynamicBatchPreGen current() {
        return activeTask;
    }

    /** True while a run is generating. */
    static boolean isRunning() {
        DynamicBatchPreGen task = activeTask;
        return task != null && task.isRunning();
    }

    /** Rotation tables are computed lazily; filling them once avoids data races during generation. */
    private static void fillRotationTables() {
        for (OctahedralGroup group : OctahedralGroup.values()) {
            group.rotate(Direction.NORTH);
        }
    }

    /**
     * A copy of all levels of the server. The copy is retried when the
     * server's level list changes underneath, up to eight times.
     */
    static List<ServerLevel> levels(MinecraftServer server) {
        // The first copy plus at most eight retries; a ninth ConcurrentModificationException is
        // rethrown.
        for (int attempt = 0;; ++attempt) {
            try {
                List<ServerLevel> levels = new ArrayList<>();
                for (ServerLevel level : server.getAllLevels()) {
                    levels.add(level);
                }
                return levels;
            } catch (java.util.ConcurrentModificationException changed) {
                if (attempt == 8) {
                    throw changed;
                }
            }
        }
    }

    /** The level in {@code dimension}, or null. */
    static ServerLevel level(MinecraftServer server, String dimension) {
        for (ServerLevel level : levels(server)) {
            if (level.dimension().location().toString().equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    /** Whole multiples of 1000 blocks are written in thousands: 2k stands for 2,000. */
    static String sizeText(int sizeBlocks) {
        // 2000 gives "2k" and 2500 gives "2500 blocks". 0 also gives "0k".
        return sizeBlocks % 1000 == 0 ? (sizeBlocks / 1000) + "k" : sizeBlocks + " blocks";
    }

    /** The pregenerated area for the log: "a circle of radius 1000 blocks" / "1k x 1k" */
    static String areaText(int sizeBlocks, ChunkBatchPlan.Shape shape) {
        return shape == ChunkBatchPlan.Shape.CIRCLE
            ? "a circle of radius " + sizeBlocks / 2 + " blocks"
            : sizeText(sizeBlocks) + " x " + sizeText(sizeBlocks);
    }

    /**
     * Start pre-generation for {@code level} with settings from the config file.
     * Synchronized so the running check and the thread creation cannot race.
     */
    static synchronized Result start(ServerLevel level, int sizeBlocks, ChunkBatchPlan.Shape shape, int x, int z, boolean profile) {
        // Continuing=false and depth from the config, unlike the API overload, which always forces
        // FULL.
        return start(level, sizeBlocks, shape, x, z, profile, 0, false, false, true);
    }

    /**
     * API start: a deliberate batch size and skip decision instead of the file
     * values, and always full depth.
     */
    static synchronized Result start(ServerLevel level, int sizeBlocks, ChunkBatchPlan.Shape shape, int x, int z, boolean profile,
        int batchSize, boolean keepExisting) {
        return start(level, sizeBlocks, shape, x, z, profile, batchSize, keepExisting, false, false);
    }

    /**
     * No lock of its own: every caller (both start overloads, resumeAfterRestart, resume) is
     * synchronized on PregenRuns, so the running check and setting activeTask happen under one
     * lock.
     */
    private static Result start(ServerLevel level, int sizeBlocks, ChunkBatchPlan.Shape shape, int x, int z, boolean profile,
        int batchSize, boolean keepExisting, boolean continuing, boolean configDepth) {
        // Every start path funnels through here, so one all-off switch covers
        // starting, profiling and resuming alike.
        if (!Parts.ufpOn()) {
            return Result.refused("Ultra Fast Pregen is off. Turn it on with /pregen ufp on.");
        }
        if (isRunning()) {
            return Result.refused("A pre-generation task is already currently running!");
        }
        // Ultra Fast Pregen generates and saves through Minecraft's chunk
        // system, so a mod replacing it is refused here.
        String replacedBy = WorldgenCompat.chunkSystemReplacement();
        if (replacedBy != null) {
            String reason = replacedBy + " replaces Minecraft's chunk system"
                + " (chunk storage, chunk holders and the light engine), which"
                + " Ultra Fast Pregen generates and saves through, and Ultra Fast"
                + " Pregen does not support it yet. Nothing was started."
                + " Pre-generate without " + replacedBy
                + ", or with a pregenerator that asks the server for chunks"
                + " (such as Chunky).";
            PreGenMod.LOGGER.warn("[PreGen] " + reason);
            return Result.refused(reason);
        }
        // Half the side plus a margin of 160 blocks, also when the shape is a circle.
        long reach = (sizeBlocks + 1) / 2 + 160L;
        // Widened to long before abs, so Integer.MIN_VALUE cannot overflow and the sum cannot
        // wrap.
        if (Math.abs((long) x) + reach > MAX_WORLD_COORDINATE
            || Math.abs((long) z) + reach > MAX_WORLD_COORDINATE) {
            return Result.refused(String.format(
                "%s centered on [%d, %d] reaches past the world limit of ±%d.",
                capitalized(areaText(sizeBlocks, shape)), x, z, MAX_WORLD_COORDINATE));
        }
        PreGenConfig config = PreGenConfig.load();
        long freeHeap = PreGenConfig.freeHeapBytes();
        // A deliberate batch size beats the config file.
        int wanted = batchSize > 0 ? batchSize : config.batchSizeBlocks;
        // keepExisting can only turn skipping on; it never overrides skip_existing_chunks=true in
        // the file.
        boolean skipExisting = keepExisting || config.skipExistingChunks;
        // Only the API start passes configDepth=false, and it always gets FULL.
        PreGenConfig.Depth depth = configDepth ? config.depth : PreGenConfig.Depth.FULL;
        // The batch size is shrunk to what the free heap allows.
        int batch = PreGenConfig.fitBatchToHeap(wanted, freeHeap);
        if (batch != wanted) {
            PreGenMod.LOGGER.warn(String.format(
                "[PreGen] Only %.1f GB of heap is free, too little for batch_size=%d;"
                    + " using %d (a little slower)."
                    + " Give Minecraft more memory (-Xmx on a server, the launcher's memory"
                    + " setting in singleplayer) to use the configured size.",
                freeHeap / 1_073_741_824.0, wanted, batch));
        }
        PreGenMod.LOGGER.info(String.format("[PreGen] Starting generation for %s in %s centered on [%d, %d] | Batch: %d x %d blocks"
                + " | Threads: %d%s"
                + " | Existing chunks: %s%s (change in config/%s)",
            areaText(sizeBlocks, shape), level.dimension().location(), x, z, batch, batch,
            config.threads, config.threadsFromCpuCount ? " (max)" : "",
            skipExisting || depth != PreGenConfig.Depth.FULL ? "kept" : "overwritten",
            depth == PreGenConfig.Depth.FULL ? ""
                : " | Depth: " + depth.name().toLowerCase(Locale.ROOT)
                    + " (Minecraft finishes each chunk when it is first loaded)",
            PreGenConfig.FILE_NAME));
        // Done on this thread before the coordinator and its workers exist.
        fillRotationTables();
        DynamicBatchPreGen task = DynamicBatchPreGen.area(level, sizeBlocks, shape, batch,
            config.threads, x, z, line -> { });
        task.setTerrainPipeline(config.terrainPipeline);
        task.setParallelSteps(config.parallelSteps);
        task.setAlwaysParallelFeatures(config.alwaysParallelFeatures);
        task.setReleaseMemoryEachBatch(config.releaseMemoryEachBatch);
        // Chunks recorded by an earlier run are regenerated only on a fresh
        // start that overwrites existing chunks, never when continuing.
        task.setSkipExistingChunks(skipExisting);
        // Example: a fresh start with skipping off regenerates recorded chunks, but a continuation
        // with skipping off does not.
        task.setRegenerateRecorded(!skipExisting && !continuing);
        task.setDepth(depth);
        // Overlapping batches need room for two in the heap.
        if (!PreGenConfig.overlapFits(batch, freeHeap)) {
            task.setOverlapBatches(false);
        }
        if (profile) {
            task.enableProfiling();
        }
        // Published before the thread starts, while the lock is still held, so a second start or
        // stop() finds this task.
        activeTask = task;

        Thread coordinator = new Thread(task::start, "PreGen-Worker");
        coordinator.setDaemon(true);     // never keep the JVM alive after the command
        coordinator.start();
        return new Result(true, "", false, task);
    }

    /** The run last recorded for {@code level}; same result an automatic resume would start. */
    static synchronized Result resume(ServerLevel level) {
        // A resume is asked by hand, so it gets told why it cannot happen.
        PreGenSaveFile record;
        try {
            record = PreGenSaveFile.load(level);
        } catch (java.io.IOException | RuntimeException failure) {
            return Result.refused("Could not read the save file: " + failure.getMessage());
        }
        // A changed seed is treated like no recorded run: a note, not a refusal.
        if (!record.seedChanged() && record.hasLastRun()) {
            // Through start() like the automatic resume: same validation, same warnings.
            Result started = start(level, record.lastSizeBlocks(), record.lastShape(),
                record.lastCenterX(), record.lastCenterZ(), false, 0, false, true, true);
            // A completed record still starts a run; only the message changes.
            if (started.started() && record.lastCompleted()) {
                // A finished record is not a failure: every finished tile is skipped.
                return new Result(true, String.format(
                    "The last run (%s centered on [%d, %d]) already completed; every finished tile is skipped.",
                    areaText(record.lastSizeBlocks(), record.lastShape()),
                    record.lastCenterX(), record.lastCenterZ()),
                    false, started.task());
            }
            return started;
        }
        return Result.note("No earlier Ultra Fast Pregen run is recorded in "
            + level.dimension().location() + ". Start one with /pregen start <world_k>.");
    }

    private static String capitalized(String text) {
        // An empty text is returned as is, so charAt(0) is never reached on it.
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Stop the current run if any.
     *
     * @return whether a running run was told to stop.
     */
    static synchronized boolean stop() {
        DynamicBatchPreGen task = activeTask;
        // A run that already ended returns false, and activeTask keeps pointing at it.
        if (task != null && task.isRunning()) {
            task.cancel();
            return true;
        }
        return false;
    }
}
