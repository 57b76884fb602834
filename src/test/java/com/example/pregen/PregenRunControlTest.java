package com.example.pregen;

import static com.example.pregen.RunChecks.awaitRun;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.pongsapat3791.ultrafastpregen.api.PregenListener;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** /pregen status, stop, resume and reset, idle and around a run. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PregenRunControlTest extends OnStandInServer {

    /**
     * Also asserts that status answers in a single message.
     */
    private static String status() {
        List<String> replies = server.run("/pregen status");
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    @Test
    @Order(1)
    void withNothingRecordedTheCommandsSaySo() {
        assertTrue(status().startsWith("§7[PreGen] Status: §eIdle §7(No active pre-generation task).\n§7[PreGen] Next start: "));
        assertEquals(List.of("§e[PreGen] No active pre-generation task is running."), server.run("/pregen stop"));
        assertEquals(List.of("§e[PreGen] No earlier Ultra Fast Pregen run is recorded in minecraft:overworld."
                + " Start one with /pregen start <world_k>."), server.run("/pregen resume"));
        assertEquals(List.of("§7[PreGen] minecraft:overworld has no Ultra Fast Pregen save file."),
                server.run("/pregen reset"));
    }

    @Test
    @Order(2)
    void stopEndsAfterTheBatchAndResumeFinishesTheRun() throws Exception {
        // 128 blocks in tiles of 32: 16 batches of 4 chunks, as the API starts it with a batch size.
        assertTrue(PregenRuns.start(overworld, 128, ChunkBatchPlan.Shape.SQUARE, 0, 0, false, 32, false).started());
        DynamicBatchPreGen task = PregenRuns.current();
        // Read at once, the status has the plan's totals and the first tile's corner.
        String first = status();
        // Read at once, the status already shows the totals 16 tiles and 64 chunks, and the first
        // tile's corner at block -64, -64.
        assertTrue(first.contains(" / 16\n") && first.contains(" / 64 §7(") && first.contains("§7Block [-64, -64]\n"), first);
        // Polls until one batch is complete, or the run has ended.
        while (task.getCompletedBatchesCount() == 0 && task.isRunning()) {
            Thread.sleep(2);
        }
        String during = status();
        assertTrue(during.contains("§aCompleted Tiles: §e") && during.contains(" / 16\n"), during);
        assertTrue(during.contains("§aWorld: §fminecraft:overworld §7| §aCenter: §f[0, 0]"), during);
        // reset is refused while a run is active.
        assertEquals(List.of("§c[PreGen] Stop the running task before resetting its save file."),
                server.run("/pregen reset"));
        // The index of the batch in progress when the stop is sent.
        int current = task.getCurrentBatchIndex();
        assertEquals(List.of("§6[PreGen] Cancellation request sent. Task will stop after finishing current batch."),
                server.run("/pregen stop"));
        awaitRun();
        assertFalse(task.isCompleted());
        // The batch being generated when the stop came is finished and saved.
        int batches = task.getCompletedBatchesCount();
        // The stop is honoured after the current batch, so at least that many batches are
        // complete, but fewer than all 16.
        assertTrue(batches >= current && batches < 16, current + " then " + batches);
        // Each batch is 2 x 2 = 4 chunks.
        assertEquals(batches * 4, task.getCompletedChunksCount());
        PreGenSaveFile save = PreGenSaveFile.load(overworld);
        assertTrue(save.lastStopped());
        assertFalse(save.lastCompleted());
        assertEquals(task.getCompletedChunksCount(), save.doneChunks());
        assertTrue(status().contains("§aCompleted Tiles: §e" + batches + " / 16\n"));

        // A resume that starts a run replies with no message.
        assertEquals(List.of(), server.run("/pregen resume"));
        DynamicBatchPreGen resumed = awaitRun();
        assertTrue(resumed.isCompleted());
        assertEquals(64, resumed.getTotalWorldChunks());
        // Chunks completed before the stop count as resumed.
        assertEquals(batches * 4, resumed.getResumedChunksCount());
        assertTrue(status().contains("§aProcessed Chunks: §f64 / 64 §7(" + batches * 4 + " skipped: already generated)"));
        save = PreGenSaveFile.load(overworld);
        assertTrue(save.lastCompleted());
        assertFalse(save.lastStopped());
        assertEquals(64, save.doneChunks());

        // Resuming a completed run passes over every tile.
        assertEquals(List.of("§7[PreGen] The last run (128 blocks x 128 blocks centered on [0, 0]) already completed;"
                + " every finished tile is skipped."), server.run("/pregen resume"));
        // All 64 chunks were already done, so a resume of the completed run skips every one.
        assertEquals(64, awaitRun().getResumedChunksCount());
        assertTrue(status().contains("§aRemaining ETA: §e0s\n"), "nothing is left");

        // The selected world's record: the nether has none.
        server.run("/pregen world minecraft:the_nether");
        assertEquals(List.of("§e[PreGen] No earlier Ultra Fast Pregen run is recorded in minecraft:the_nether."
                + " Start one with /pregen start <world_k>."), server.run("/pregen resume"));
        assertEquals(List.of("§7[PreGen] minecraft:the_nether has no Ultra Fast Pregen save file."),
                server.run("/pregen reset"));
        server.run("/pregen world minecraft:overworld");
        assertEquals(List.of("§a[PreGen] Forgot Ultra Fast Pregen's progress in minecraft:overworld;"
                + " chunks that exist on disk are still kept while skip_existing_chunks=true."), server.run("/pregen reset"));
        // reset deletes the world's save file.
        assertFalse(Files.exists(PreGenSaveFile.fileFor(overworld)));
        assertEquals(List.of("§e[PreGen] No earlier Ultra Fast Pregen run is recorded in minecraft:overworld."
                + " Start one with /pregen start <world_k>."), server.run("/pregen resume"));
    }

    @Test
    @Order(3)
    void whileABatchIsSavedOnlyTheNextOneIsGenerated() throws Exception {
        // Registered before the start so that the first batch's save is the one held.
        SlowSave slowSave = new SlowSave();
        UltraFastPregenApi.get().orElseThrow().addListener(slowSave);
        try {
            assertTrue(PregenRuns.start(overworld, 128, ChunkBatchPlan.Shape.SQUARE, 1600, 0, false, 32, false).started());
            DynamicBatchPreGen task = PregenRuns.current();
            // The first batch is now in its save and held there.
            assertTrue(slowSave.saving.await(60, TimeUnit.SECONDS));
            Thread.sleep(500);
            // The half-second pause gives the generator time to run ahead; with one save pending
            // it may reach batch index 2 at most.
            assertTrue(task.getCurrentBatchIndex() <= 2, "batches generated ahead: " + task.getCurrentBatchIndex());
            server.run("/pregen stop");
            // Stop first, then release, so only the held batch and the one already generated get
            // completed.
            slowSave.release.countDown();
            awaitRun();
            // Two batches: the held one and the one generated meanwhile.
            assertEquals(2, task.getCompletedBatchesCount());
        } finally {
            // Released again in case an assertion failed first, so the saver is never left
            // blocked; counting down a latch already at zero has no effect.
            slowSave.release.countDown();
            UltraFastPregenApi.get().orElseThrow().removeListener(slowSave);
        }
    }

    @Test
    @Order(4)
    void keptChunksCountOnceTheirBatchIsSaved() throws Exception {
        // Chunks 300..301, -2..-1 stored but not recorded: the second batch of the run below keeps them.
        assertTrue(PregenRuns.start(overworld, 32, ChunkBatchPlan.Shape.SQUARE, 4816, -16, false, 32, false).started());
        awaitRun();
        server.run("/pregen reset");
        SlowSave slowSave = new SlowSave();
        UltraFastPregenApi.get().orElseThrow().addListener(slowSave);
        try {
            // Radius 32 at 4800, 0 covers chunks 298..301 on x and -2..1 on z, four tiles of 2 x
            // 2.
            assertTrue(PregenRuns.start(overworld, 64, ChunkBatchPlan.Shape.SQUARE, 4800, 0, false, 32, false).started());
            DynamicBatchPreGen task = PregenRuns.current();
            assertTrue(slowSave.saving.await(60, TimeUnit.SECONDS));
            // The second batch is generated while the first one's save is held.
            for (int i = 0; i < 5000 && !(task.getCurrentBatchIndex() == 2
                    && task.getCurrentStageName().startsWith("Encoding")); i++) {
                Thread.sleep(2);
            }
            Thread.sleep(300);
            // Only the first batch's 4 chunks count; the second batch's kept chunks wait for that
            // batch to be saved.
            assertEquals(4, task.getCompletedChunksCount());
            assertEquals(0, task.getKeptChunksCount());
            assertTrue(task.getRealtimeChunksPerSecond() > 0);
            slowSave.release.countDown();
            // Once the save is released, the 4 stored chunks are counted as kept.
            assertEquals(4, awaitRun().getKeptChunksCount());
        } finally {
            slowSave.release.countDown();
            UltraFastPregenApi.get().orElseThrow().removeListener(slowSave);
        }
    }

    /** A listener that holds the saver in the first batch's save until released. */
    private static final class SlowSave implements PregenListener {
        /**
         * Counted down on the first save call, so a test knows the saver is now held.
         */
        final CountDownLatch saving = new CountDownLatch(1);
        /**
         * Counted down by the test to let the held save go on; the wait gives up after 60 seconds.
         */
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public void onChunksSaved(String dimension, long[] chunks) {
            saving.countDown();
            try {
                release.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag so the saving thread can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
