/*
 * Restarts the server three times on one world folder to check how an unfinished pre-generation
 * run, recorded in the overworld's save file, is continued or dropped. The ordered tests share the
 * folder, the save file and one listener. On the first tick the listener records whether a run is
 * going and the automatic continuation count. It also runs whatever Runnable the current test has
 * put in onStart or onSaved, which is how a test halts the server at a chosen moment of a run.
 * Each test reads the save file back with record() once the server has stopped.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.pongsapat3791.ultrafastpregen.api.PregenListener;
import io.github.pongsapat3791.ultrafastpregen.api.PregenStatus;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Restarts of the server on the same world folder in one game (one JVM), with an
 * unfinished run in the overworld's save file.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerRestartResumeTest {
    private static final long SEED = 77L;
    @TempDir
    static Path dir;
    /** What the listener does when a run starts and when its batch is saved; null: nothing. */
    private static volatile Runnable onStart;
    private static volatile Runnable onSaved;
    /**
     * Set by onServerStarted and null until then, so a test can tell whether a first tick was
     * seen.
     */
    private static volatile Boolean runningAtFirstTick;
    /**
     * -1 until onServerStarted first runs.
     */
    private static volatile int autoResumesAtFirstTick = -1;
    /**
     * The server that the listener's actions halt; volatile for the same reason as the actions.
     */
    private static volatile StandInServer server;

    private static final PregenListener LISTENER = new PregenListener() {
        @Override
        public void onServerStarted() {
            runningAtFirstTick = UltraFastPregenApi.get().orElseThrow().isRunning();
            // Reads the count from the save file as it stands on the first tick, before the
            // continued run saves any batch.
            autoResumesAtFirstTick = record().autoResumes();
        }

        @Override
        public void onStart(PregenStatus status) {
            Runnable action = onStart;
            if (action != null) {
                action.run();
            }
        }

        @Override
        public void onChunksSaved(String dimension, long[] chunks) {
            Runnable action = onSaved;
            if (action != null) {
                action.run();
            }
        }
    };

    /** The listener is added once the game is launched and stays for the later servers' first ticks. */
    private static StandInServer start() throws IOException {
        // Cleared before each start so a value left by the previous server cannot pass the next
        // test's check.
        runningAtFirstTick = null;
        server = StandInServer.start(dir.resolve("world"), SEED);
        UltraFastPregenApi.get().orElseThrow().addListener(LISTENER);
        return server;
    }

    /** The overworld's save file (the overworld keeps its data in the world folder). */
    private static PreGenSaveFile record() {
        try {
            // The overworld keeps its save file in world/data, and it is loaded with the same SEED
            // the servers use.
            return PreGenSaveFile.load(dir.resolve("world/data").resolve(PreGenSaveFile.FILE_NAME), SEED);
        } catch (IOException failure) {
            // Turns a read failure into a test failure without a throws clause, so the listener's
            // onServerStarted can call record().
            throw new AssertionError(failure);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    @Order(1)
    void aRunCutShortByAStopContinuesOnTheFirstTickAndTheNextStopWaitsForTheBatchBeingSaved() throws Exception {
        StandInServer first = start();
        first.run("/pregen radius 48");
        // The server stops as the run begins (once the console's command is done): the batch
        // being generated is dropped.
        onStart = () -> {
            // The 200 ms wait lets the console's /pregen start command finish before the server is
            // halted, as the comment above describes.
            sleep(200);
            first.server().halt(false);
            sleep(500);
        };
        // With the halt set in onStart, /pregen start is expected to return no reply lines.
        assertEquals(List.of(), first.run("/pregen start"));
        DynamicBatchPreGen cut = PregenRuns.current();
        // stop must return only after the run has ended, which the next assertion checks.
        first.stop();
        onStart = null;
        assertFalse(cut.isRunning(), "the stop waited for the run's end");
        assertFalse(cut.isCompleted());
        assertNull(PregenRuns.current(), "the stopped server's run is cleared");
        PreGenSaveFile record = record();
        assertTrue(record.hasLastRun());
        assertFalse(record.lastCompleted());
        assertFalse(record.lastStopped(), "a server stop is not a stop on purpose");
        // No batch was saved before the halt, so no chunk is recorded done.
        assertEquals(0, record.doneChunks());

        // The restart continues it; the stop asked for while its batch is being saved waits for the save.
        CountDownLatch saving = new CountDownLatch(1);
        // A one-element array lets the lambda store the time its save action finished.
        long[] savedAt = new long[1];
        onSaved = () -> {
            // Halts the server from inside the save callback and then holds it for 1.5 s; the stop
            // below must not return before savedAt is set.
            server.server().halt(false);
            saving.countDown();
            sleep(1500);
            savedAt[0] = System.nanoTime();
        };
        StandInServer second = start();
        // One tick is enough, because the run must already be going by the first tick and be
        // counted as one automatic continuation.
        second.tick(1);
        assertEquals(Boolean.TRUE, runningAtFirstTick, "continued on the first tick");
        assertEquals(1, autoResumesAtFirstTick, "one automatic continuation counted");
        DynamicBatchPreGen continued = PregenRuns.current();
        assertTrue(saving.await(60, TimeUnit.SECONDS), "the batch is saved");
        second.stop();
        long stoppedAt = System.nanoTime();
        onSaved = null;
        // savedAt is set and is no later than the stop's return, which shows second.stop() waited
        // for the 1.5 s save callback.
        assertTrue(savedAt[0] != 0 && savedAt[0] <= stoppedAt, "the stop returned before the batch was saved");
        assertTrue(continued.isCompleted(), "the batch being saved finished the run");
        record = record();
        assertTrue(record.lastCompleted());
        // Radius 48 blocks is 3 chunks on each side of the centre, so the square is 6 by 6 = 36
        // chunks, all done.
        assertEquals(36, record.doneChunks());
        assertEquals(0, record.autoResumes(), "a saved batch clears the count");
    }

    @Test
    @Order(2)
    void resumeAfterRestartFalseAndTheGuardKeepTheRunFromContinuingButResumeByHandStillDoes() throws Exception {
        // The recorded run is made unfinished again, and the setting turned off.
        PreGenSaveFile record = record();
        // Records the last run as not completed, so the next start has something to continue.
        record.setLastRun(96, 0, 0, ChunkBatchPlan.Shape.SQUARE, false);
        record.save();
        // The config file is written before the server starts, so the setting is in place when the
        // server reads it.
        Files.writeString(Files.createDirectories(dir.resolve("config")).resolve(PreGenConfig.FILE_NAME),
                "resume_after_restart=false\n");
        StandInServer off = start();
        // Two ticks give a continuation its chance; with the setting off, no run starts.
        off.tick(2);
        assertEquals(Boolean.FALSE, runningAtFirstTick);
        assertNull(PregenRuns.current());
        // Turns the setting back on for the guarded start below, so only the guard can hold the
        // run there.
        off.run("/pregen set resume_after_restart true");
        off.stop();

        // After three automatic continuations in a row without a saved batch, the guard holds.
        record = record();
        // Raises the count to MAX_AUTO_RESUMES, the count at which the next automatic continuation
        // is refused.
        for (int i = 0; i < PregenRuns.MAX_AUTO_RESUMES; i++) {
            record.countAutoResume();
        }
        record.save();
        StandInServer guarded = start();
        try {
            guarded.tick(2);
            assertEquals(Boolean.FALSE, runningAtFirstTick);
            assertNull(PregenRuns.current());
            // The count stays at the limit, so the refused start added nothing.
            assertEquals(PregenRuns.MAX_AUTO_RESUMES, record().autoResumes(), "a refused continuation is not counted");
            // By hand it continues: every tile is recorded done, so the run completes at once.
            assertEquals(List.of(), guarded.run("/pregen resume"));
            DynamicBatchPreGen task = PregenRuns.current();
            assertNotNull(task);
            assertTrue(task.awaitEnd(30));
            assertTrue(task.isCompleted());
            assertTrue(record().lastCompleted());
        } finally {
            // Stopped in finally so a failed assertion does not leave this server running into the
            // next test.
            guarded.stop();
        }
    }

    @Test
    @Order(3)
    void aServerStopWhileTheSecondBatchIsGeneratedDropsItWithoutWaitingForTheDeadline() throws Exception {
        StandInServer third = start();
        // Blocks 3168..3231 by -32..31 in tiles of 32: batch 1 is chunks 198..199, -2..-1, batch 2
        // is 200..201, -2..-1, one of them held by the server.
        third.server().overworld().getChunkSource().getChunk(200, -1, ChunkStatus.FULL, true);
        CountDownLatch halted = new CountDownLatch(1);
        onSaved = () -> {
            // Once batch 2 has looked up the chunks the server holds.
            while (PregenRuns.current().getCurrentStageName().startsWith("Preparing")) {
                sleep(1);
            }
            server.server().halt(false);
            halted.countDown();
        };
        // Starts the run directly through PregenRuns on the overworld instead of by command.
        assertTrue(PregenRuns.start(third.server().overworld(), 64, ChunkBatchPlan.Shape.SQUARE, 3200, 0, false, 32, false).started());
        DynamicBatchPreGen task = PregenRuns.current();
        assertTrue(halted.await(60, TimeUnit.SECONDS), "batch 1 is saved");
        long stopping = System.nanoTime();
        third.stop();
        onSaved = null;
        // The stop must take less than half of SERVER_STOP_WAIT_SECONDS, so the dropped batch did
        // not hold it until the deadline.
        assertTrue(System.nanoTime() - stopping < TimeUnit.SECONDS.toNanos(PregenRuns.SERVER_STOP_WAIT_SECONDS) / 2,
                "the stop waited for its deadline");
        // The dropped batch leaves the run neither running nor failed.
        assertFalse(task.isRunning() || task.hasFailed());
        PreGenSaveFile record = record();
        // Opens the overworld's region folder directly after the stop to see what reached disk.
        try (RegionFileStorage regions = new RegionFileStorage(dir.resolve("world/region"), false)) {
            for (int x = 198; x <= 201; x++) {
                for (int z = -2; z <= -1; z++) {
                    // Only x 198 and 199 (batch 1) are recorded done and present in the region
                    // files; batch 2's chunks at x 200 and 201 are neither.
                    assertEquals(x < 200, record.isDone(x, z), x + ", " + z);
                    assertEquals(x < 200, regions.read(new ChunkPos(x, z)) != null, x + ", " + z);
                }
            }
        }
    }
}
