/*
 * Helpers the run tests share. awaitRun takes the run PregenRuns holds as current and fails the
 * test if none was started, if it did not end in time or if it failed. stored and storedFull read
 * a chunk back from the level's region files.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** What the run tests read back: the run that was started last, and the chunks it stored. */
final class RunChecks {
    private RunChecks() {}

    /** Waits for the current run to end; it must not have failed. */
    static DynamicBatchPreGen awaitRun() throws InterruptedException {
        DynamicBatchPreGen task = PregenRuns.current();
        assertNotNull(task, "no run was started");
        assertTrue(task.awaitEnd(120), "the run did not end");
        assertFalse(task.hasFailed(), "the run failed");
        return task;
    }

    /** The chunk as stored in the dimension's region files, or null. */
    static CompoundTag stored(ServerLevel level, int chunkX, int chunkZ) {
        // Blocks on the load's future with join and turns an absent chunk into null.
        return WorldChunkIO.forLevel(level).load(ChunkPos.asLong(chunkX, chunkZ)).join().orElse(null);
    }

    static boolean storedFull(ServerLevel level, int chunkX, int chunkZ) {
        return WorldChunkIO.isFullyGenerated(stored(level, chunkX, chunkZ));
    }
}
