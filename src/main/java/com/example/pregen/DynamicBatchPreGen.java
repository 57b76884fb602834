/*
 * Runs a whole pre-generation on one worker thread: start wraps run, which loads the save file,
 * makes a worker pool and one saver thread, and walks the plan's tiles in order. For each tile
 * that is not fully recorded, generate builds a grid, runs its stages with a stop check between
 * them, and packs the result into a Saved record. store writes that record on the saver thread,
 * chained so saves finish in batch order. SEAMS carries feature blocks between tiles across
 * batches. Settings must be set before start; the volatile counters are read by status callers
 * meanwhile.
 */
package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

/**
 * One pre-generation run: the area is split into batch tiles ({@link ChunkBatchPlan}), each tile
 * is generated in an {@link InMemoryChunkGrid} on a pool of {@link InMemoryChunkGrid.WorkerThread}s,
 * saved to the dimension's region files through {@link WorldChunkIO} and recorded in the
 * dimension's {@link PreGenSaveFile}. Blocks that a batch's features place into chunks outside its
 * core are carried to those chunks through {@link SeamWrites}.
 *
 * <p>Created, configured and started by {@link PregenRuns}; /pregen status and the API read its
 * status from any thread, hence the volatile counters.
 */
final class DynamicBatchPreGen {
    /**
     * The seam writes of the run. One instance: forgetRun clears what belongs to a run, while its
     * counters keep accumulating across runs.
     */
    private static final SeamWrites SEAMS = new SeamWrites();

    private final ServerLevel level;
    private final int sizeBlocks;
    private final ChunkBatchPlan.Shape shape;
    private final int batchBlocks;
    private final int threads;
    private final int centerX;
    private final int centerZ;
    /** Where the run's progress lines go besides the log. */
    private final Consumer<String> lines;

    private boolean terrainPipeline;
    private boolean parallelSteps;
    private boolean alwaysParallelFeatures;
    private boolean releaseMemoryEachBatch;
    /**
     * Keeps chunks that are already stored finished, or that the server holds fully loaded,
     * instead of replacing them; it also makes saves write only new chunks.
     */
    private boolean skipExistingChunks;
    /**
     * When set, run has the save file forget the plan's recorded chunks before the first batch.
     */
    private boolean regenerateRecorded;
    /**
     * FULL lights, spawns and saves finished chunks; TERRAIN skips features; any other depth runs
     * features but saves part-generated chunks.
     */
    private PreGenConfig.Depth depth = PreGenConfig.Depth.FULL;
    /** Whether a batch is saved while the next one is generated. */
    private boolean overlapBatches = true;
    private boolean profiling;

    /**
     * True from creation, so a second start that comes before the worker thread runs is refused
     * all the same.
     */
    private volatile boolean running = true;
    /**
     * Set at the end of run from the batch counts, so a stop during the last batch still counts as
     * completed.
     */
    private volatile boolean completed;
    /**
     * Set only by start's catch; status reads it to tell a failure from a stop.
     */
    private volatile boolean failed;
    /** /pregen stop: the run ends after its current batch and is recorded as stopped. */
    private volatile boolean cancelled;
    /** The server stops: the batch being generated is dropped, the one being saved finishes. */
    private volatile boolean stopping;
    /** Nobody waits for the run any more: it leaves the server thread alone from now on. */
    private volatile boolean detached;
    /**
     * Opened once in start's finally, after running goes false, so a caller woken by awaitEnd sees
     * the run ended.
     */
    private final CountDownLatch ended = new CountDownLatch(1);

    /**
     * Stays 0 until start runs; getElapsedMillis reads 0 as not started.
     */
    private volatile long startedAt;
    private volatile long endedAt;
    private volatile int currentBatch;
    private volatile int completedBatches;
    private volatile int totalBatches;
    /**
     * countBatch adds each batch's whole area, generated and passed over alike, so the count
     * reaches totalChunks once every tile is done.
     */
    private volatile int completedChunks;
    private volatile int totalChunks;
    /** Chunks passed over: recorded as done in the save file, or existing chunks kept. */
    private volatile int resumedChunks;
    private volatile int currentMinX;
    private volatile int currentMinZ;
    private volatile String stage = "Starting";
    /**
     * stageTotal and stageDone form the done/total part of getCurrentStageName; stage() sets both
     * when it names a new step.
     */
    private volatile int stageTotal;
    private final AtomicInteger stageDone = new AtomicInteger();

    private final ChunkBatchPlan plan;
    // Set up by start() on the worker thread.
    private PreGenSaveFile save;
    private WorldChunkIO io;
    private ExecutorService pool;
    private ExecutorService saver;
    /** The save stages, one after another; a batch's save waits for the one before it. */
    private CompletableFuture<Void> saving = CompletableFuture.completedFuture(null);

    private DynamicBatchPreGen(ServerLevel level, int sizeBlocks, ChunkBatchPlan.Shape shape, int batchBlocks,
        int threads, int centerX, int centerZ, Consumer<String> lines) {
        this.level = level;
        this.sizeBlocks = sizeBlocks;
        this.shape = shape;
        this.batchBlocks = batchBlocks;
        // A thread count below 1 becomes 1, so the pool always has a thread.
        this.threads = Math.max(1, threads);
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.lines = lines;
        // Known before the run starts, so a status read at once shows the totals and the first tile.
        this.plan = new ChunkBatchPlan(sizeBlocks, shape, batchBlocks, centerX, centerZ);
        totalBatches = plan.tiles().size();
        totalChunks = plan.totalChunks();
        // Relies on the plan holding at least one tile, since get(0) throws on an empty list.
        currentMinX = plan.tiles().get(0).minBlockX();
        currentMinZ = plan.tiles().get(0).minBlockZ();
    }

    /** A run over the area of {@code sizeBlocks} (the side, or the circle's diameter) around the center. */
    static DynamicBatchPreGen area(ServerLevel level, int sizeBlocks, ChunkBatchPlan.Shape shape, int batchBlocks,
        int threads, int centerX, int centerZ, Consumer<String> lines) {
        return new DynamicBatchPreGen(level, sizeBlocks, shape, batchBlocks, threads, centerX, centerZ, lines);
    }

    void setTerrainPipeline(boolean terrainPipeline) {
        this.terrainPipeline = terrainPipeline;
    }

    void setParallelSteps(boolean parallelSteps) {
        this.parallelSteps = parallelSteps;
    }

    void setAlwaysParallelFeatures(boolean alwaysParallelFeatures) {
        this.alwaysParallelFeatures = alwaysParallelFeatures;
    }

    void setReleaseMemoryEachBatch(boolean releaseMemoryEachBatch) {
        this.releaseMemoryEachBatch = releaseMemoryEachBatch;
    }

    void setSkipExistingChunks(boolean skipExistingChunks) {
        this.skipExistingChunks = skipExistingChunks;
    }

    void setRegenerateRecorded(boolean regenerateRecorded) {
        this.regenerateRecorded = regenerateRecorded;
    }

    void setDepth(PreGenConfig.Depth depth) {
        this.depth = depth;
    }

    void setOverlapBatches(boolean overlapBatches) {
        this.overlapBatches = overlapBatches;
    }

    /** After each batch, log the grid's diagnostics and the seam counters. */
    void enableProfiling() {
        this.profiling = true;
    }

    // ---- the run ------------------------------------------------------------------------------

    /** The run itself; PregenRuns calls it on the "PreGen-Worker" thread. */
    void start() {
        // Set first, so elapsed time and speed count from here even when run fails early.
        startedAt = System.currentTimeMillis();
        try {
            run();
        } catch (Throwable failure) {
            failed = true;
            PreGenMod.LOGGER.error("[PreGen] The pre-generation of {} failed in batch {} ({})",
                getWorldName(), currentBatch, stage, failure);
            stage = "Failed";
        } finally {
            // pool and saver stay null when run fails before creating them.
            if (pool != null) {
                // shutdown lets work already queued finish but takes no new tasks; the daemon
                // threads do not keep the JVM alive.
                pool.shutdown();
            }
            if (saver != null) {
                saver.shutdown();
            }
            endedAt = System.currentTimeMillis();
            running = false;
            ended.countDown();
            // Listeners hear of the end last, after every status field is final.
            PregenApiImpl.fireFinish(this);
        }
    }

    private void run() throws IOException {
        List<ChunkBatchPlan.Tile> tiles = plan.tiles();

        // Must be loaded before anything reads which chunks are done.
        save = PreGenSaveFile.load(level);
        // A fresh start that overwrites existing chunks generates the recorded ones again.
        if (regenerateRecorded) {
            save.forget(plan);
        }
        // Recorded before the first batch, so a restart in between continues this run; a run that
        // goes again is no longer stopped on purpose.
        save.setLastRun(sizeBlocks, centerX, centerZ, shape, false);
        save.setLastStopped(false);
        save.save();

        io = WorldChunkIO.forLevel(level);
        // Called before the first batch, so this run starts with none of an earlier run's pending
        // seam state.
        SEAMS.forgetRun();
        AtomicInteger poolThreads = new AtomicInteger();
        // The pool's threads are InMemoryChunkGrid.WorkerThread instances numbered from 1; the
        // grid's layers run on them.
        pool = Executors.newFixedThreadPool(threads, task -> {
            Thread thread = new InMemoryChunkGrid.WorkerThread(task, "PreGen-Pool-" + poolThreads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        // A single saver thread keeps batch saves in order, so store never runs twice at once.
        saver = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "PreGen-Saver");
            thread.setDaemon(true);
            return thread;
        });
        PregenApiImpl.fireStart(this);

        int index = 0;
        for (ChunkBatchPlan.Tile tile : tiles) {
            // Checked only before each tile, so a stop takes effect between batches; during a
            // batch, checkDrop handles a server stop.
            if (cancelled || stopping) {
                break;
            }
            // A failed save ends the run here.
            if (saving.isCompletedExceptionally()) {
                // join rethrows the save's failure as a CompletionException, which reaches start's
                // catch and marks the run failed.
                saving.join();
            }
            currentBatch = ++index;
            currentMinX = tile.minBlockX();
            currentMinZ = tile.minBlockZ();
            long[] area = areaOf(tile);
            // The save file's record of which of this tile's area chunks are already done.
            LongSet done = save.doneAmong(area);
            // A finished tile is passed over without a grid.
            if (done.size() == area.length) {
                // Counts the whole tile both as completed and as passed over, so progress and the
                // resumed count include it.
                countBatch(area.length, area.length);
                continue;
            }
            try {
                Saved batch = generate(tile, area, done);
                // One batch is saved while the next is generated, never more: the save before
                // this batch's ends first.
                saving.join();
                saving = saving.thenRunAsync(() -> store(batch), saver);
            } catch (DroppedBatch dropped) {
                // A dropped batch saves nothing; the loop ends, and a save already queued still
                // finishes below.
                break;
            }
            // Without overlap, each batch's save finishes before the next tile starts.
            if (!overlapBatches) {
                saving.join();
            }
        }
        // The batch being saved finishes, also when the run stops.
        stage = "Saving";
        saving.join();

        // A stop that comes during the last batch still leaves the whole area done.
        completed = completedBatches == totalBatches;
        // Rewritten with the outcome, so the save file knows whether the last run covered its
        // whole area.
        save.setLastRun(sizeBlocks, centerX, centerZ, shape, completed);
        // Only a stop asked for (/pregen stop, the API) is recorded; a server stop is not, so the
        // run continues after the restart.
        if (cancelled && !completed) {
            save.setLastStopped(true);
        }
        save.save();
        stage = completed ? "Done" : "Stopped";
        String message = String.format(Locale.ROOT, "[PreGen] %s %s in %s: %d of %d chunks in %s (%.1f chunks/s)",
            completed ? "Finished" : "Stopped", PregenRuns.areaText(sizeBlocks, shape), getWorldName(),
            completedChunks, totalChunks, formatDuration(getElapsedMillis()), getRealtimeChunksPerSecond());
        PreGenMod.LOGGER.info(message);
        lines.accept(message);
    }

    /** The tile's chunks inside the run's area, X first, as the grid lists its core. */
    private long[] areaOf(ChunkBatchPlan.Tile tile) {
        // Positions go in X-then-Z order; the capacity is the tile's full size, an upper bound on
        // the area chunks.
        LongArrayList area = new LongArrayList(tile.chunksX() * tile.chunksZ());
        for (int cx = tile.minChunkX(); cx < tile.minChunkX() + tile.chunksX(); cx++) {
            for (int cz = tile.minChunkZ(); cz < tile.minChunkZ() + tile.chunksZ(); cz++) {
                if (plan.generates(cx, cz)) {
                    // ChunkPos.asLong packs x into the low 32 bits and z into the high 32, the key
                    // used in every set and map here.
                    area.add(ChunkPos.asLong(cx, cz));
                }
            }
        }
        return area.toLongArray();
    }

    /** What the save stage of one batch writes and records. */
    private record Saved(int batch, List<WorldChunkIO.EncodedChunk> chunks, boolean overwrite,
                         List<WorldChunkIO.EncodedChunk> edge, List<ChunkPos> ring, int borderChunks,
                         Map<Long, List<SeamWrites.Write>> merge, Map<Long, GridLight.ChunkLight> light,
                         Map<Long, GridLight.ChunkLight> relit, int bottomLightSection,
                         List<ChunkPos> done, List<ChunkPos> written, int kept) {}

    /** Thrown between steps once the server stops: the batch being generated is dropped. */
    private static final class DroppedBatch extends RuntimeException {
        DroppedBatch() {
            // No cause, no suppression and no stack trace: it only carries control back to run's
            // catch, so it stays cheap.
            super("The server is stopping", null, false, false);
        }
    }

    /**
     * Called between stages: once stopForServer sets stopping, the next check aborts generate, and
     * its finally still disposes the grid.
     */
    private void checkDrop() {
        if (stopping) {
            throw new DroppedBatch();
        }
    }

    /**
     * Generate one tile. The steps follow the grid's comments: structures, terrain, the saved
     * chunks adopted, carvers, the seam writes taken in, the halo snapshot, features, the halo
     * writes collected and routed, lighting, spawn, then encoding; chunks the server holds get the
     * result before the grid is disposed.
     */
    private Saved generate(ChunkBatchPlan.Tile tile, long[] area, LongSet done) throws IOException {
        // full means lighting, spawning and finished saves; any other depth saves part-generated
        // chunks.
        boolean full = depth == PreGenConfig.Depth.FULL;
        boolean features = depth != PreGenConfig.Depth.TERRAIN;
        // Seam handling also needs features, because only features place blocks beyond their own
        // chunk.
        boolean seams = SeamWrites.enabled && features;
        stage("Preparing", 0);
        InMemoryChunkGrid grid = new InMemoryChunkGrid(level, tile.minBlockX(), tile.minBlockZ(),
            tile.chunksX(), tile.chunksZ(), terrainPipeline, parallelSteps);
        try {
            // Registered as the current grid before any stage runs; the finally disposes the grid
            // whatever happens.
            InMemoryChunkGrid.setCurrentGrid(grid);
            grid.setWorkerThreads(threads);
            // "auto": features fan out over the pool for Minecraft's own noise generator; "always"
            // also for other generators.
            grid.setParallelFeatures(alwaysParallelFeatures
                || level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator);
            // The grid gets the plan's test rather than a list, so it can ask about any position.
            grid.setArea(plan::generates);

            // What is stored and what the server holds around the tile.
            long[] box = grid.getTerrainPositions();
            LongOpenHashSet regions = new LongOpenHashSet();
            for (long pos : box) {
                // Region coordinates: a region is 32 by 32 chunks, so chunk x 70 gives region 2,
                // and the arithmetic shift turns -1 into region -1.
                regions.add(ChunkPos.asLong(ChunkPos.getX(pos) >> 5, ChunkPos.getZ(pos) >> 5));
            }
            // One lookup per region file covers every chunk of the box; the join blocks this
            // worker until it returns.
            WorldChunkIO.StoredChunks stored = io.findStoredInRegions(regions).join();
            // held covers the whole grid box; heldFull below only covers the area.
            LongSet held = WorldChunkIO.findHeldByServer(level, LongArrayList.wrap(box)).join();
            LongSet heldFull = WorldChunkIO.findHeldFullByServer(level, LongArrayList.wrap(area)).join();

            // Core chunks that are not generated: recorded as done, or existing chunks kept.
            LongOpenHashSet kept = new LongOpenHashSet(done);
            for (long pos : area) {
                boolean storedFull = WorldChunkIO.isStored(stored.full(), pos);
                // Part-generated runs always keep fully generated chunks.
                if (storedFull && (skipExistingChunks || !full)) {
                    kept.add(pos);
                } else if (full && skipExistingChunks && heldFull.contains(pos)) {
                    kept.add(pos);
                }
            }

            // A standoff ring: the core's chunks outside the area next to it are decorated too and
            // saved at INITIALIZE_LIGHT, so the area's edge gets their features.
            LongOpenHashSet ring = new LongOpenHashSet();
            if (full) {
                for (int cx = tile.minChunkX(); cx < tile.minChunkX() + tile.chunksX(); cx++) {
                    for (int cz = tile.minChunkZ(); cz < tile.minChunkZ() + tile.chunksZ(); cz++) {
                        long pos = ChunkPos.asLong(cx, cz);
                        // A ring chunk lies outside the plan but beside it, is not stored with
                        // features yet, and is not held, so decorating it clashes with no saved or
                        // loaded copy.
                        if (!plan.generates(cx, cz) && touchesArea(cx, cz)
                            && !WorldChunkIO.isStored(stored.featured(), pos) && !held.contains(pos)) {
                            ring.add(pos);
                        }
                    }
                }
            }
            grid.setRing(ring);

            // Saved chunks read for the grid: core chunks saved early by an earlier run continue
            // from their features; finished chunks around the generated ones are adopted.
            Map<Long, CompletableFuture<Optional<CompoundTag>>> continuing = new HashMap<>();
            Map<Long, CompletableFuture<Optional<CompoundTag>>> joining = new HashMap<>();
            Map<Long, SeamWrites.Final> adopt = new HashMap<>();
            LongOpenHashSet areaSet = new LongOpenHashSet(area);
            for (long pos : area) {
                int cx = ChunkPos.getX(pos);
                int cz = ChunkPos.getZ(pos);
                // A core chunk continues only if it was saved early, its stored copy already has
                // features, and the server holds no copy of its own.
                if (full && !kept.contains(pos) && save.savedEarly(cx, cz)
                    && WorldChunkIO.isStored(stored.featured(), pos) && !held.contains(pos)) {
                    // Reads start here and are joined below, so they run while the loop goes on.
                    continuing.put(pos, io.load(pos));
                }
            }
            if (seams) {
                for (long pos : box) {
                    // Core chunks generated here, the ring and server-held chunks are skipped;
                    // everything else in the box may be adopted or read.
                    if ((areaSet.contains(pos) && !kept.contains(pos)) || ring.contains(pos) || held.contains(pos)) {
                        continue;
                    }
                    int cx = ChunkPos.getX(pos);
                    int cz = ChunkPos.getZ(pos);
                    boolean planned = plan.generates(cx, cz);
                    SeamWrites.Final known = SEAMS.finalOf(pos);
                    // A known final is reused when its chunk is already handled or lies outside
                    // the plan, where it is never generated.
                    if (known != null && (SEAMS.isHandled(pos) || !planned)) {
                        adopt.put(pos, known);
                    } else if (WorldChunkIO.isStored(stored.full(), pos)
                        && (planned ? kept.contains(pos) || save.isDone(cx, cz) || skipExistingChunks || !full
                            : SeamWrites.joinStoredChunks)) {
                        joining.put(pos, io.load(pos));
                    }
                }
            }
            Map<Long, CompoundTag> continuedTags = new HashMap<>();
            Map<Long, SeamWrites.Final> continued = new HashMap<>();
            for (Map.Entry<Long, CompletableFuture<Optional<CompoundTag>>> read : continuing.entrySet()) {
                // A missing tag, or blocks that cannot be read at FEATURES status, leaves the
                // chunk out of continued, so it is generated from the start.
                CompoundTag tag = read.getValue().join().orElse(null);
                ProtoChunk chunk = chunkAt(grid, read.getKey());
                SeamWrites.Final blocks = tag == null ? null : SeamWrites.finalFromStored(tag,
                    chunk.getMinSection(), chunk.getSections().length, ChunkStatus.FEATURES);
                if (blocks != null) {
                    continuedTags.put(read.getKey(), tag);
                    continued.put(read.getKey(), blocks);
                }
            }
            for (Map.Entry<Long, CompletableFuture<Optional<CompoundTag>>> read : joining.entrySet()) {
                long pos = read.getKey();
                CompoundTag tag = read.getValue().join().orElse(null);
                ProtoChunk chunk = chunkAt(grid, pos);
                SeamWrites.Final blocks = tag == null ? null
                    : SeamWrites.finalFromStored(tag, chunk.getMinSection(), chunk.getSections().length);
                if (blocks == null) {
                    continue;
                }
                // Kept together with the chunk's lowest section, so the blocks map to the right
                // heights later.
                SEAMS.keepFinal(pos, blocks, chunk.getMinSection());
                // A kept or recorded chunk of the plan is never generated again: it is handled,
                // and like any finished chunk on disk it takes the writes that reach it.
                if (plan.generates(ChunkPos.getX(pos), ChunkPos.getZ(pos))) {
                    SEAMS.markHandled(pos, false);
                }
                if (!SEAMS.isMergeable(pos)) {
                    SEAMS.markExisting(pos);
                }
                adopt.put(pos, blocks);
            }

            // The chunks generated here, and terrain only where they need it.
            LongOpenHashSet generated = new LongOpenHashSet();
            for (long pos : area) {
                if (!kept.contains(pos)) {
                    generated.add(pos);
                }
            }
            // Terrain is built for generated chunks that do not continue a saved copy, and for the
            // ring; continued chunks are passed as finished instead.
            LongOpenHashSet generate = new LongOpenHashSet(generated);
            generate.removeAll(continued.keySet());
            generate.addAll(ring);
            LongOpenHashSet finished = new LongOpenHashSet(continued.keySet());
            grid.setTerrainNeed(generate, finished,
                pos -> adopt.containsKey(pos) || continued.containsKey(pos), true);
            // Features skip kept chunks and continued ones, whose stored copies already hold them.
            LongOpenHashSet featureSkip = new LongOpenHashSet(kept);
            featureSkip.addAll(continued.keySet());

            // A stop check before each stage, so a server stop drops the batch at the next stage
            // boundary.
            checkDrop();
            runLayer("Structures", grid.getStructureStageChunks(),
                tick -> grid.executeLayer(ChunkLayer.STRUCTURES, pool, tick));
            checkDrop();
            runLayer("Terrain", grid.getTerrainStageChunks(),
                tick -> grid.executeLayer(ChunkLayer.TERRAIN_PIPELINE, pool, tick));
            checkDrop();
            // Adopted after terrain, so the chunks keep the biomes generated for them.
            for (Map.Entry<Long, SeamWrites.Final> entry : adopt.entrySet()) {
                if (chunkAt(grid, entry.getKey()) != null) {
                    grid.adoptSaved(entry.getKey(), entry.getValue());
                }
            }
            // Continued chunks get their stored tag and blocks after terrain as well, and each one
            // adds to the seam totals.
            for (Map.Entry<Long, SeamWrites.Final> entry : continued.entrySet()) {
                grid.continueSaved(entry.getKey(), continuedTags.get(entry.getKey()), entry.getValue());
                SEAMS.countContinued();
            }
            grid.completeTerrain(pool);
            runLayer("Carvers", grid.getCarverStageChunks(),
                tick -> grid.executeLayer(ChunkLayer.CARVERS, pool, tick));
            checkDrop();

            long[] terrain = grid.getTerrainPositions();
            // merge holds writes for stored chunks this batch does not save, applied in store;
            // toHeld holds writes for server-held chunks; relight collects chunks to light again.
            Map<Long, List<SeamWrites.Write>> merge = new HashMap<>();
            Map<Long, List<SeamWrites.Write>> toHeld = new HashMap<>();
            LongOpenHashSet relight = new LongOpenHashSet();
            if (seams) {
                // Run before features, so the waiting writes are in the chunks when features read
                // them.
                takeSeamWrites(grid, terrain, stored, generated, kept, merge);
                grid.setFeatureSkip(featureSkip);
                grid.snapshotHalo(kept);
            } else if (features) {
                grid.setFeatureSkip(featureSkip);
            }
            if (features) {
                runLayer("Features", grid.getFeatureStageChunks(),
                    tick -> grid.executePhased(ChunkLayer.FEATURES, pool, tick));
                checkDrop();
            }
            if (seams) {
                stage("Collecting seam writes", 0);
                Map<Long, List<SeamWrites.Write>> halo = grid.collectHaloWrites(pool);
                // The writes route returns go into merge below, except for chunks the server
                // holds.
                Map<Long, List<SeamWrites.Write>> back = SEAMS.route(halo, plan, held::contains);
                for (Map.Entry<Long, List<SeamWrites.Write>> entry : halo.entrySet()) {
                    // The server's copy of a held chunk would overwrite the region file: it gets
                    // the writes itself.
                    if (held.contains((long) entry.getKey())) {
                        toHeld.put(entry.getKey(), entry.getValue());
                    }
                }
                for (Map.Entry<Long, List<SeamWrites.Write>> entry : back.entrySet()) {
                    // Held chunks stay out of merge, since they get their writes through toHeld.
                    if (!held.contains((long) entry.getKey())) {
                        merge.computeIfAbsent(entry.getKey(), ignored -> new ArrayList<>()).addAll(entry.getValue());
                    }
                }
                // Chunks of ours whose blocks changed after they were lit are lit again.
                if (full) {
                    LongOpenHashSet inTerrain = new LongOpenHashSet(terrain);
                    // Of the merge targets, those that intoGenerated returns and that lie in the
                    // grid's terrain are lit again here.
                    for (long pos : SEAMS.intoGenerated(merge).keySet()) {
                        if (inTerrain.contains(pos)) {
                            relight.add(pos);
                        }
                    }
                    Map<Long, SeamWrites.Final> lightRing = new HashMap<>();
                    LongOpenHashSet lightRingDark = new LongOpenHashSet();
                    for (long pos : relight) {
                        // Gathers each relit chunk's 3 by 3 neighbourhood, since light crosses one
                        // chunk border.
                        for (int dz = -1; dz <= 1; dz++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                long near = ChunkPos.asLong(ChunkPos.getX(pos) + dx, ChunkPos.getZ(pos) + dz);
                                // Grid chunks are lit from the grid itself; only neighbours beyond
                                // it need their final blocks.
                                SeamWrites.Final blocks = inTerrain.contains(near) ? null : SEAMS.finalOf(near);
                                if (blocks != null) {
                                    lightRing.put(near, blocks);
                                    // Only the light of chunks we generated is ours to reproduce;
                                    // the others pass light on but do not shine themselves.
                                    if (!SEAMS.isGenerated(near)) {
                                        lightRingDark.add(near);
                                    }
                                }
                            }
                        }
                    }
                    grid.setSeamRelight(relight, lightRing, lightRingDark);
                }
            }

            LongOpenHashSet replaced = new LongOpenHashSet();
            Map<Long, GridLight.ChunkLight> relit = new HashMap<>();
            List<WorldChunkIO.EncodedChunk> encoded;
            List<WorldChunkIO.EncodedChunk> edge = new ArrayList<>();
            List<ChunkPos> ringSaved = new ArrayList<>();
            if (full) {
                // The ring is left unlit like everything outside the area; its reached light is
                // captured and saved with it. Finished chunks adopted outside the area are lit, so
                // their light reaches the area's edge.
                if (!ring.isEmpty()) {
                    LongOpenHashSet litOutside = new LongOpenHashSet();
                    for (long pos : adopt.keySet()) {
                        if (!plan.generates(ChunkPos.getX(pos), ChunkPos.getZ(pos))) {
                            litOutside.add(pos);
                        }
                    }
                    grid.setOutsideUnlit(litOutside);
                }
                // Held chunks of the area that are replaced are lit here; the other held ones are
                // left to the server.
                for (long pos : heldFull) {
                    if (!kept.contains(pos)) {
                        replaced.add(pos);
                    }
                }
                grid.setLightOwnership(held, replaced);
                // Lighting counts every core chunk; spawning counts only those not kept.
                runLayer("Lighting", grid.getCoreTotalChunks(),
                    tick -> grid.executePhased(ChunkLayer.LIGHTING, pool, tick));
                checkDrop();
                runLayer("Spawning", grid.getCoreTotalChunks() - kept.size(),
                    tick -> grid.executeSpawn(pool, kept, tick));
                checkDrop();
                relit.putAll(grid.getRelit());
                // When the grid's lighting produced no relit light although relighting was asked
                // for, it is computed here.
                if (relit.isEmpty() && !relight.isEmpty()) {
                    relit.putAll(relightInGrid(grid, relight));
                }
                SEAMS.countRelit(relit.size());
                stage("Encoding", generated.size());
                // Kept chunks are left out of the encoded list; each encoded chunk ticks the stage
                // counter.
                encoded = grid.encodeForSaving(pool, kept, () -> stageDone.incrementAndGet());
                if (!ring.isEmpty()) {
                    edge.addAll(grid.encodeRing(ring, pool));
                    // take clears what waits for each ring chunk, which is saved now; the
                    // positions go to store so the save file can mark them saved early.
                    for (long pos : ring) {
                        SEAMS.take(pos);
                        ringSaved.add(new ChunkPos(pos));
                    }
                }
            } else {
                stage("Encoding", generated.size());
                // Part-generated depths encode only the generated chunks, with no lighting or
                // spawning.
                encoded = grid.encodePartGenerated(generated, pool);
            }

            // The core is handled; finals are kept while a planned neighbour still needs them.
            for (long pos : generated) {
                SEAMS.markHandled(pos, true);
            }
            for (long pos : kept) {
                SEAMS.markHandled(pos, false);
                if (WorldChunkIO.isStored(stored.full(), pos) && !SEAMS.isMergeable(pos)) {
                    SEAMS.markExisting(pos);
                }
            }
            // A generated chunk's final blocks are kept while a planned neighbour is still to
            // come, so that neighbour's batch can adopt them.
            for (long pos : generated) {
                if (SEAMS.hasUnhandledNeighbor(pos, plan)) {
                    SEAMS.keepFinal(pos, chunkAt(grid, pos));
                }
            }
            // Part-generated chunks are not pushed into the server: its copies of them stay.
            if (!full) {
                LongOpenHashSet heldGenerated = new LongOpenHashSet();
                for (long pos : generated) {
                    if (held.contains(pos)) {
                        heldGenerated.add(pos);
                    }
                }
                SEAMS.keptByServer(heldGenerated);
            }

            // Border chunks: outside the plan, with writes that no planned neighbour adds to any
            // more; saved part-generated so Minecraft finishes them with our writes in them.
            int borderChunks = 0;
            if (seams) {
                LongArrayList candidates = new LongArrayList();
                for (long pos : terrain) {
                    if (!plan.generates(ChunkPos.getX(pos), ChunkPos.getZ(pos)) && !ring.contains(pos)
                        && !held.contains(pos) && !grid.isAdopted(pos) && SEAMS.hasPending(pos)
                        && !SEAMS.hasUnhandledNeighbor(pos, plan)) {
                        candidates.add(pos);
                    }
                }
                // Checked again now: an earlier batch's save may have stored one meanwhile, and a
                // stored chunk we never read would lose what it holds.
                LongSet storedNow = candidates.isEmpty() ? LongSets.EMPTY_SET : io.findStored(candidates).join();
                LongArrayList border = new LongArrayList();
                for (long pos : candidates) {
                    // A border chunk is saved only when nothing is stored there, or its stored
                    // copy was already read back.
                    if (!storedNow.contains(pos) || SEAMS.storedWasRead(pos)) {
                        // Already applied to the grid's chunk through peek.
                        SEAMS.take(pos);
                        border.add(pos);
                    }
                }
                if (!border.isEmpty()) {
                    edge.addAll(grid.encodePartGenerated(border, pool));
                    borderChunks = border.size();
                }
            }

            // Chunks the server holds receive the generated content. A stopping server no longer
            // runs the tasks that hand them over, so the batch is dropped before.
            checkDrop();
            // Once detached, no loaded chunk is touched, since handing chunks to the server needs
            // the server thread.
            if (!detached) {
                if (full && !replaced.isEmpty()) {
                    stage("Replacing loaded chunks", replaced.size());
                    LoadedChunkRegeneration.applyLit(level, grid, replaced);
                }
                if (full) {
                    // keep starts as the whole area; area chunks the server holds part-generated
                    // and this batch regenerates are removed, and apply runs only when at least
                    // one was.
                    LongOpenHashSet keep = new LongOpenHashSet(area);
                    boolean heldProto = false;
                    for (long pos : area) {
                        if (held.contains(pos) && !heldFull.contains(pos) && !kept.contains(pos)) {
                            keep.remove(pos);
                            heldProto = true;
                        }
                    }
                    if (heldProto) {
                        LoadedChunkRegeneration.apply(level, grid, keep, true);
                    }
                }
                if (!toHeld.isEmpty()) {
                    LoadedChunkRegeneration.applyWrites(level, toHeld);
                }
            }
            SEAMS.pruneFinals(plan);

            // Light that reaches stored chunks outside the area brightens them.
            Map<Long, GridLight.ChunkLight> light = new HashMap<>();
            for (Map.Entry<Long, GridLight.ChunkLight> entry : grid.getOutsideLight().entrySet()) {
                // Light is merged only into chunks stored on disk; the ring is left out because
                // its light is saved with it.
                if (!ring.contains((long) entry.getKey()) && WorldChunkIO.isStored(stored.present(), entry.getKey())) {
                    light.put(entry.getKey(), entry.getValue());
                }
            }
            if (profiling) {
                profile(grid);
            }
            // The whole area is recorded, kept chunks included, so the save file marks the tile
            // finished.
            List<ChunkPos> doneNow = new ArrayList<>(area.length);
            for (long pos : area) {
                doneNow.add(new ChunkPos(pos));
            }
            List<ChunkPos> written = new ArrayList<>(encoded.size());
            for (WorldChunkIO.EncodedChunk chunk : encoded) {
                written.add(chunk.pos());
            }
            // Overwrite is on only at FULL depth without skipping.
            return new Saved(currentBatch, encoded, full && !skipExistingChunks, edge, ringSaved, borderChunks,
                merge, light, relit, level.getChunkSource().getLightEngine().getMinLightSection(),
                doneNow, written, kept.size());
        } finally {
            // Disposed even when a stage throws or the batch is dropped; System.gc is only a
            // request to the JVM.
            grid.dispose();
            if (releaseMemoryEachBatch) {
                System.gc();
            }
        }
    }

    /**
     * Before features: stored part-generated chunks give back the writes they hold, the core
     * takes the writes waiting for it, and every other terrain chunk shows them too.
     */
    private void takeSeamWrites(InMemoryChunkGrid grid, long[] terrain, WorldChunkIO.StoredChunks stored,
                                LongSet generated, LongSet kept, Map<Long, List<SeamWrites.Write>> merge) {
        stage("Seam writes", terrain.length);
        Map<Long, CompletableFuture<Optional<CompoundTag>>> reads = new HashMap<>();
        // Stored part-generated chunks (present but not full) that are not adopted are read once
        // per run, or in every batch when readBackAlways is set.
        if (SeamWrites.importStoredChunks) {
            for (long pos : terrain) {
                if (!grid.isAdopted(pos) && WorldChunkIO.isStored(stored.present(), pos)
                    && !WorldChunkIO.isStored(stored.full(), pos)
                    && (SeamWrites.readBackAlways || !SEAMS.storedWasRead(pos))) {
                    reads.put(pos, io.load(pos));
                }
            }
        }
        for (Map.Entry<Long, CompletableFuture<Optional<CompoundTag>>> read : reads.entrySet()) {
            CompoundTag tag = read.getValue().join().orElse(null);
            if (tag != null) {
                // The stored copy's difference from the grid's chunk is imported into SEAMS.
                SEAMS.importStored(read.getKey(), SeamWrites.diffStored(tag, chunkAt(grid, read.getKey())));
            }
            // Marked read even when no tag came back, so the chunk is not read again unless
            // readBackAlways is set.
            SEAMS.markStoredRead(read.getKey());
        }
        for (long pos : terrain) {
            ProtoChunk chunk = chunkAt(grid, pos);
            // Generated chunks use up their waiting writes; terrain chunks that are neither
            // generated nor kept only peek, leaving the writes queued.
            if (generated.contains(pos)) {
                SeamWrites.applyToGenerating(chunk, SEAMS.take(pos));
            } else if (kept.contains(pos)) {
                // A kept chunk is not saved by us: what waited for it goes into its saved copy.
                List<SeamWrites.Write> writes = SEAMS.take(pos);
                if (!writes.isEmpty()) {
                    SeamWrites.applyToGenerating(chunk, writes);
                    merge.computeIfAbsent(pos, ignored -> new ArrayList<>()).addAll(writes);
                }
            } else {
                SeamWrites.applyToGenerating(chunk, SEAMS.peek(pos));
            }
            // One tick per terrain chunk, matching the stage total set above.
            stageDone.incrementAndGet();
        }
    }

    /**
     * Light the relit chunks with {@link GridLight} over the grid's own chunks, for when the grid's
     * lighting did not produce it (the server holds some of its chunks, or parallel light is off).
     */
    private Map<Long, GridLight.ChunkLight> relightInGrid(InMemoryChunkGrid grid, LongSet relight) {
        Long2ObjectOpenHashMap<ProtoChunk> chunks = new Long2ObjectOpenHashMap<>();
        // The bounds span only the relit chunks, while the map also holds every grid chunk around
        // them.
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (long pos : relight) {
            int x = ChunkPos.getX(pos);
            int z = ChunkPos.getZ(pos);
            minX = Math.min(minX, x);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxZ = Math.max(maxZ, z);
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    ProtoChunk chunk = grid.getChunk(x + dx, z + dz);
                    if (chunk != null) {
                        chunks.put(ChunkPos.asLong(x + dx, z + dz), chunk);
                    }
                }
            }
        }
        Map<Long, GridLight.ChunkLight> relit = new HashMap<>();
        for (GridLight.ChunkLight light : GridLight.compute(level, chunks, minX, minZ, maxX, maxZ, pool)) {
            long pos = light.chunk().getPos().toLong();
            // Only relit chunks are returned; light computed for their neighbours is dropped.
            if (relight.contains(pos)) {
                relit.put(pos, light);
            }
        }
        return relit;
    }

    /** The save stage of a batch, on the saver thread, one batch after another. */
    private void store(Saved batch) {
        // While the next batch is generated, the status shows that one instead.
        boolean shown = !overlapBatches;
        try {
            if (shown) {
                stage("Saving", batch.chunks().size());
            }
            // overwrite was fixed in generate: FULL depth without skipping.
            WorldChunkIO.PendingWrite write = batch.overwrite()
                ? io.write(batch.chunks(), true) : io.writeNew(batch.chunks());
            await(write, shown);
            // After the ring and border chunks are written, the ring is marked saved early in the
            // save file, which lets a later batch continue those chunks.
            if (!batch.edge().isEmpty()) {
                await(io.writeBorder(batch.edge()), false);
                SEAMS.countRingSaved(batch.ring().size());
                SEAMS.countBorderSaved(batch.borderChunks());
                save.markEarly(batch.ring());
            }
            if (!batch.merge().isEmpty() || !batch.light().isEmpty() || !batch.relit().isEmpty()) {
                // Merges and light go into stored chunks only after this batch's own writes.
                io.mergeIntoSaved(batch.merge(), batch.light(), batch.relit(), batch.bottomLightSection()).join();
            }
            // Recorded only after every write above, so a failure before this point leaves the
            // chunks unrecorded, and a later run generates them again.
            save.markDone(batch.done());
            // A batch reached the disk: automatic continuations start counting again.
            save.clearAutoResumes();
            save.save();
        } catch (IOException failure) {
            // Wrapped as unchecked so it fails the saving future; run's join then ends the run.
            throw new UncheckedIOException(failure);
        }
        // Counted after the save, so progress includes a batch only once it is on disk.
        countBatch(batch.done().size(), batch.kept());
        String message = String.format(Locale.ROOT, "[PreGen] Batch %d/%d saved: %d chunks | %.1f%% | %.1f chunks/s | ETA %s",
            batch.batch(), totalBatches, batch.written().size(), getProgressPercent(),
            getRealtimeChunksPerSecond(), getEstimatedRemainingTime());
        PreGenMod.LOGGER.info(message);
        lines.accept(message);
        PregenApiImpl.fireChunksSaved(level, batch.written());
        PregenApiImpl.fireProgress(this);
    }

    /** Wait for a write, showing how far it got when {@code shown}. */
    private void await(WorldChunkIO.PendingWrite write, boolean shown) {
        while (true) {
            try {
                // Polls every 250 ms, so the saving stage can show progress while it waits.
                write.done().get(250, TimeUnit.MILLISECONDS);
                return;
            } catch (TimeoutException notYet) {
                int processed = write.progress().processed();
                if (shown) {
                    // Without shown, the status belongs to the batch being generated, so its
                    // counter is left alone.
                    stageDone.set(processed);
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while saving", interrupted);
            } catch (ExecutionException failure) {
                // The write's own cause is rethrown, failing the save future with it.
                throw new CompletionException(failure.getCause());
            }
        }
    }

    /** A batch done with its passed-over chunks; the coordinator and the saver both count, hence the lock. */
    private synchronized void countBatch(int chunks, int passed) {
        // volatile alone would lose an increment when both threads add at once.
        completedChunks += chunks;
        resumedChunks += passed;
        completedBatches++;
    }

    private void runLayer(String name, int chunks, Consumer<Runnable> layer) {
        stage(name, chunks);
        // Each tick from the layer raises stageDone, so status shows how far the step got.
        layer.accept(() -> stageDone.incrementAndGet());
    }

    private void stage(String name, int total) {
        stageDone.set(0);
        stageTotal = total;
        stage = name;
    }

    private static ProtoChunk chunkAt(InMemoryChunkGrid grid, long pos) {
        return grid.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos));
    }

    /** Whether one of the eight neighbours lies in the area. */
    private boolean touchesArea(int chunkX, int chunkZ) {
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                // The eight neighbours include diagonals, so a chunk touching the area only at a
                // corner counts.
                if ((dx != 0 || dz != 0) && plan.generates(chunkX + dx, chunkZ + dz)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The profile of a batch: the grid's diagnostics and the seam counters. */
    private void profile(InMemoryChunkGrid grid) {
        int batch = currentBatch;
        PreGenMod.LOGGER.info("[PreGen] Batch {} profile: {}", batch, grid.getTerrainDiagnostics());
        String need = grid.getTerrainNeedDiagnostics();
        if (!need.isEmpty()) {
            PreGenMod.LOGGER.info("[PreGen] Batch {} profile: {}", batch, need);
        }
        String features = grid.getFeatureDiagnostics();
        if (!features.isEmpty()) {
            PreGenMod.LOGGER.info("[PreGen] Batch {} profile: {}", batch, features);
        }
        PreGenMod.LOGGER.info("[PreGen] Batch {} profile: {} | Spawned entities: {} | Grid: {} chunks, {} in the core",
            batch, grid.getEncodeDiagnostics(), grid.getSpawnedEntities(), grid.getGridTotalChunks(),
            grid.getCoreTotalChunks());
        PreGenMod.LOGGER.info(String.format(Locale.ROOT,
            "[PreGen] Batch %d seams: carried %d, merged back %d, pending in %d chunks, joined existing %d,"
                + " imported %d, border saved %d, ring saved %d, continued %d, relit %d, finals kept %d",
            batch, SEAMS.carriedForward(), SEAMS.mergedBack(), SEAMS.pendingChunks(), SEAMS.joinedExisting(),
            SEAMS.importedWrites(), SEAMS.borderChunksSaved(), SEAMS.ringChunksSaved(), SEAMS.continued(),
            SEAMS.relit(), SEAMS.keptFinals()));
    }

    // ---- control ------------------------------------------------------------------------------

    /** Stop after the current batch; recorded as stopped on purpose. */
    void cancel() {
        cancelled = true;
    }

    /** The server stops: the batch being generated is dropped, the one being saved finishes. */
    void stopForServer() {
        stopping = true;
    }

    /** Wait up to {@code seconds} for the run to end; true once it has. */
    boolean awaitEnd(int seconds) throws InterruptedException {
        // Returns false when the time runs out first; the run keeps going.
        return ended.await(seconds, TimeUnit.SECONDS);
    }

    /** Nobody waits for the run any more; it no longer asks the server thread for anything. */
    void detach() {
        detached = true;
    }

    boolean isRunning() {
        return running;
    }

    boolean isCompleted() {
        return completed;
    }

    boolean hasFailed() {
        return failed;
    }

    ServerLevel getLevel() {
        return level;
    }

    // ---- status -------------------------------------------------------------------------------

    /** The batch being generated, counted from 1; 0 before the first. */
    int getCurrentBatchIndex() {
        return currentBatch;
    }

    int getCompletedBatchesCount() {
        return completedBatches;
    }

    int getTotalBatchesCount() {
        return totalBatches;
    }

    /** Chunks saved or passed over so far. */
    int getCompletedChunksCount() {
        return completedChunks;
    }

    int getTotalWorldChunks() {
        return totalChunks;
    }

    /** Chunks passed over: already generated by an earlier run, or existing chunks kept. */
    int getResumedChunksCount() {
        return resumedChunks;
    }

    int getKeptChunksCount() {
        return getResumedChunksCount();
    }

    /** Chunks generated by this run per second of its time so far. */
    double getRealtimeChunksPerSecond() {
        long elapsed = getElapsedMillis();
        // Passed-over chunks are left out, or they would inflate the speed: 600 generated in 60000
        // ms gives 10.0.
        int generated = completedChunks - resumedChunks;
        return elapsed <= 0 || generated <= 0 ? 0.0 : generated * 1000.0 / elapsed;
    }

    double getChunksPerSecond() {
        return getRealtimeChunksPerSecond();
    }

    /** 0 to 100. */
    double getProgressPercent() {
        int total = totalChunks;
        if (total <= 0) {
            // With no chunks to do, the result is 100 once completed and 0 before.
            return completed ? 100.0 : 0.0;
        }
        // Capped at 100.
        return Math.min(100.0, completedChunks * 100.0 / total);
    }

    /** The dimension id, such as minecraft:overworld. */
    String getWorldName() {
        return level.dimension().location().toString();
    }

    int getCenterX() {
        return centerX;
    }

    int getCenterZ() {
        return centerZ;
    }

    /** Block X of the current tile's corner. */
    int getCurrentMinX() {
        return currentMinX;
    }

    /** Block Z of the current tile's corner. */
    int getCurrentMinZ() {
        return currentMinZ;
    }

    int getSizeBlocks() {
        return sizeBlocks;
    }

    ChunkBatchPlan.Shape getShape() {
        return shape;
    }

    long getElapsedMillis() {
        long from = startedAt;
        if (from == 0) {
            return 0;
        }
        // Once the run has ended, endedAt fixes the elapsed time.
        return (running ? System.currentTimeMillis() : endedAt) - from;
    }

    /** The remaining time as text; "calculating..." until a speed is known. */
    String getEstimatedRemainingTime() {
        long millis = getEstimatedRemainingMillis();
        return millis < 0 ? "calculating..." : formatDuration(millis);
    }

    /** Milliseconds left at the speed so far; 0 when nothing is left, -1 while no speed is known. */
    long getEstimatedRemainingMillis() {
        int left = totalChunks - completedChunks;
        double speed = getRealtimeChunksPerSecond();
        if (left <= 0) {
            return 0;
        }
        if (speed <= 0) {
            return -1;
        }
        // 500 chunks left at 10 chunks/s gives 50000 ms.
        return (long) (left / speed * 1000.0);
    }

    /** 3723000 gives "1h 02m 03s", 63000 gives "1m 03s", 5000 gives "5s". */
    static String formatDuration(long millis) {
        // Negative input counts as 0 and gives "0s".
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long rest = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%dh %02dm %02ds", hours, minutes, rest);
        }
        return minutes > 0 ? String.format(Locale.ROOT, "%dm %02ds", minutes, rest) : rest + "s";
    }

    /** What the run does now, with the chunks done in the step when it counts them. */
    String getCurrentStageName() {
        String name = stage;
        int total = stageTotal;
        // done is capped at total, and a total of 0 shows only the name, as in "Preparing".
        return total > 0 ? name + " (" + Math.min(stageDone.get(), total) + "/" + total + ")" : name;
    }
}
