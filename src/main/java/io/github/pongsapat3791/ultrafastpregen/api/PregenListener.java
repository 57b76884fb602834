/*
 * Receives server lifecycle and run events; an implementer overrides only the callbacks it needs,
 * since every default is empty.
 */
package io.github.pongsapat3791.ultrafastpregen.api;

/**
 * Callbacks of Ultra Fast Pregen's server and runs. Every method does nothing unless overridden.
 * A listener that throws is logged and skipped; the others still hear the event.
 */
public interface PregenListener {
    /** The server ticked for the first time. */
    default void onServerStarted() {}

    /** The server is stopping. */
    default void onServerStopping() {}

    /**
     * Called when a run starts, with the run's status.
     */
    default void onStart(PregenStatus status) {}

    /**
     * Called as the run advances; status.fraction() gives the progress from 0 to 1.
     */
    default void onProgress(PregenStatus status) {}

    /** The run ended: completed, failed or stopped, as the status's state tells. */
    default void onFinish(PregenStatus status) {}

    /**
     * Chunks of {@code dimension} were saved to its region files, each packed as Minecraft's
     * {@code ChunkPos.toLong()}. The array is the listener's own copy.
     */
    default void onChunksSaved(String dimension, long[] chunks) {}
}
