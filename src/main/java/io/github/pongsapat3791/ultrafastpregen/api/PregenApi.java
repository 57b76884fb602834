/*
 * Declares what other mods can call: starting, resuming and stopping the single shared run,
 * reading its status, registering listeners, reaching the server's worlds, and declaring how their
 * own terrain code relates to the terrain shortcuts. Callers reach an implementation through
 * UltraFastPregenApi.get.
 */
package io.github.pongsapat3791.ultrafastpregen.api;

import java.util.Optional;

/**
 * What other mods can do with Ultra Fast Pregen. Obtained through {@link UltraFastPregenApi#get()}.
 * There is one shared run at a time.
 */
public interface PregenApi {
    /** The version of this API. */
    int apiVersion();

    /** The version of the mod behind it. */
    String modVersion();

    /** Starts a run of the requested area, or says why it was refused. */
    StartResult start(PregenRequest request);

    /** Continues the run last recorded for the dimension (for example {@code minecraft:overworld}). */
    StartResult resume(String dimension);

    /** Asks the running run to stop after its current batch; false when nothing is running. */
    boolean stop();

    /**
     * Whether a run is in progress, unlike status, which also answers for a run that has ended.
     */
    boolean isRunning();

    /** The current run, or the one that ran last; empty before any run. */
    Optional<PregenStatus> status();

    /** Adds a listener; null and a listener already added are ignored. */
    void addListener(PregenListener listener);

    /**
     * Removes a listener added with addListener so that it hears no further events.
     */
    void removeListener(PregenListener listener);

    /** The server's worlds, their stored chunks and commands. */
    PregenWorlds worlds();

    /** Declares a mixin class (fully qualified name) compatible with the terrain shortcuts. */
    void declareCompatibleMixin(String mixinClassName);

    /** Declares that a mod needs Minecraft's own terrain generation; the terrain shortcuts turn off. */
    void requireMinecraftTerrain(String modId, String reason);
}
