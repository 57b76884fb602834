/*
 * Connects the public pregeneration API to the mod's internal run control. start and resume look
 * up the server and dimension through PregenRuns, convert the request's shape and radius, and wrap
 * PregenRuns.Result as a StartResult. Status snapshots are built from a DynamicBatchPreGen task.
 * The static fire methods pass server and run events to every registered listener through one
 * shared INSTANCE, logging a listener's failure instead of letting it reach the caller.
 */
package com.example.pregen;

import io.github.pongsapat3791.ultrafastpregen.api.PregenApi;
import io.github.pongsapat3791.ultrafastpregen.api.PregenListener;
import io.github.pongsapat3791.ultrafastpregen.api.PregenRequest;
import io.github.pongsapat3791.ultrafastpregen.api.PregenStatus;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.api.StartResult;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * The live implementation behind {@link PregenApi}: forwards run control to
 * {@link PregenRuns} and re-expresses its status as the
 * {@link PregenStatus} value type.
 *
 * <p>Published through {@link UltraFastPregenApi} by {@link #install(String)}.
 */
public final class PregenApiImpl implements PregenApi {
    static final PregenApiImpl INSTANCE = new PregenApiImpl();

    /**
     * Copy-on-write lets events iterate over a snapshot while listeners are added or removed from
     * other threads without locking.
     */
    private final List<PregenListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so the version set by install is visible to any thread; it stays "unknown" until
     * install runs.
     */
    private volatile String modVersion = "unknown";

    private PregenApiImpl() { }

    /** Records the mod version and publishes the API. */
    static void install(String version) {
        INSTANCE.modVersion = version;
        UltraFastPregenApi.provide(INSTANCE);
    }

    @Override
    public int apiVersion() {
        return 2;
    }

    @Override
    public String modVersion() {
        return modVersion;
    }

    @Override
    public StartResult start(PregenRequest request) {
        MinecraftServer server = PregenRuns.server;
        // With no server running the request is refused before any dimension lookup.
        if (server == null) return StartResult.refused("No server is running.");

        ServerLevel level = PregenRuns.level(server, request.dimension());
        if (level == null) {
            return StartResult.refused("Dimension " + request.dimension() + " is not loaded.");
        }

        ChunkBatchPlan.Shape shape = request.shape() == PregenRequest.Shape.CIRCLE
                ? ChunkBatchPlan.Shape.CIRCLE
                : ChunkBatchPlan.Shape.SQUARE;
        // The radius is doubled into a side length; multiplyExact throws ArithmeticException
        // rather than wrapping to a negative size when the radius exceeds Integer.MAX_VALUE / 2.
        PregenRuns.Result result = PregenRuns.start(level, Math.multiplyExact(request.radius(), 2),
                shape, request.centerX(), request.centerZ(), false, request.batchSize(),
                request.keepsExistingChunks());
        return result(result);
    }

    @Override
    public StartResult resume(String dimension) {
        MinecraftServer server = PregenRuns.server;
        if (server == null) return StartResult.refused("No server is running.");

        ServerLevel level = PregenRuns.level(server, dimension);
        if (level == null) {
            return StartResult.refused("Dimension " + dimension + " is not loaded.");
        }
        return result(PregenRuns.resume(level));
    }

    private static StartResult result(PregenRuns.Result result) {
        if (!result.started()) return StartResult.refused(result.message());
        // A started run with an empty message is reported as "Started.".
        return StartResult.started(
                result.message().isEmpty() ? "Started." : result.message(),
                status(result.task()));
    }

    @Override
    public boolean stop() {
        return PregenRuns.stop();
    }

    @Override
    public boolean isRunning() {
        return PregenRuns.isRunning();
    }

    @Override
    public Optional<PregenStatus> status() {
        DynamicBatchPreGen task = PregenRuns.current();
        return task == null ? Optional.empty() : Optional.of(status(task));
    }

    @Override
    public void addListener(PregenListener listener) {
        // Null is ignored and an already registered listener is not added again, so each gets an
        // event once.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void removeListener(PregenListener listener) {
        listeners.remove(listener);
    }

    @Override
    public PregenWorlds worlds() {
        return PregenWorldsImpl.INSTANCE;
    }

    @Override
    public void declareCompatibleMixin(String mixinClassName) {
        WorldgenCompat.declareCompatibleMixin(mixinClassName, "API");
    }

    @Override
    public void requireMinecraftTerrain(String modId, String reason) {
        WorldgenCompat.requireMinecraftTerrain(modId, reason);
    }

    // ---- status snapshots ------------------------------------------------

    static PregenStatus status(DynamicBatchPreGen task) {
        // Running takes precedence over completed, then failed; any other state is reported as
        // stopped.
        PregenStatus.State state = task.isRunning()
                ? PregenStatus.State.RUNNING
                : task.isCompleted()
                        ? PregenStatus.State.COMPLETED
                        : task.hasFailed()
                                ? PregenStatus.State.FAILED
                                : PregenStatus.State.STOPPED;

        // getSizeBlocks() is the bounding-box side; the request carries the
        // radius, so halve it.
        int radius = Math.max(1, task.getSizeBlocks() / 2);
        PregenRequest request = task.getShape() == ChunkBatchPlan.Shape.CIRCLE
                ? PregenRequest.circle(task.getWorldName(), task.getCenterX(), task.getCenterZ(), radius)
                : PregenRequest.square(task.getWorldName(), task.getCenterX(), task.getCenterZ(), radius);

        // Progress percent becomes a 0..1 fraction (42.5 gives 0.425), and the remaining-time
        // estimate is -1 once the state has ended.
        return new PregenStatus(
                request,
                state,
                task.getTotalWorldChunks(),
                task.getCompletedChunksCount(),
                task.getKeptChunksCount(),
                task.getProgressPercent() / 100.0,
                task.getChunksPerSecond(),
                task.getElapsedMillis(),
                state.ended() ? -1L : task.getEstimatedRemainingMillis(),
                task.getCurrentStageName());
    }

    // ---- listener dispatch -----------------------------------------------

    static void fireServerStarted() {
        INSTANCE.each(PregenListener::onServerStarted);
    }

    static void fireServerStopping() {
        INSTANCE.each(PregenListener::onServerStopping);
    }

    static void fireStart(DynamicBatchPreGen task) {
        INSTANCE.each(l -> l.onStart(status(task)));
    }

    static void fireProgress(DynamicBatchPreGen task) {
        INSTANCE.each(l -> l.onProgress(status(task)));
    }

    static void fireFinish(DynamicBatchPreGen task) {
        INSTANCE.each(l -> l.onFinish(status(task)));
    }

    static void fireChunksSaved(ServerLevel level, List<ChunkPos> positions) {
        // Returns before packing positions when nobody listens or there is nothing to report.
        if (INSTANCE.listeners.isEmpty() || level == null || positions.isEmpty()) {
            return;
        }
        String dimension = level.dimension().location().toString();
        long[] packed = new long[positions.size()];
        for (int i = 0; i < packed.length; i++) packed[i] = positions.get(i).toLong();
        // Each listener gets its own copy, so one that modifies the array cannot change what the
        // next one sees.
        INSTANCE.each(l -> l.onChunksSaved(dimension, packed.clone()));
    }

    /** One buggy consumer must not break another's callback, or the mod's own. */
    private void each(Consumer<PregenListener> call) {
        if (listeners.isEmpty()) return;
        for (PregenListener listener : listeners) {
            try {
                call.accept(listener);
            } catch (RuntimeException | LinkageError failure) {
                PreGenMod.LOGGER.warn("[PreGen] An API listener ({}) failed",
                        listener.getClass().getName(), failure);
            }
        }
    }
}
