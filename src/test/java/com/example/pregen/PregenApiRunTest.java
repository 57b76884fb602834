package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.pongsapat3791.ultrafastpregen.api.PregenApi;
import io.github.pongsapat3791.ultrafastpregen.api.PregenListener;
import io.github.pongsapat3791.ultrafastpregen.api.PregenRequest;
import io.github.pongsapat3791.ultrafastpregen.api.PregenStatus;
import io.github.pongsapat3791.ultrafastpregen.api.StartResult;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Run control through the API, as another mod gets it: start, stop, resume, status and the listeners. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PregenApiRunTest {
    private static final String OVERWORLD = "minecraft:overworld";
    /** What the other mod's listener heard, in order: "start RUNNING", "saved minecraft:overworld 1,2", ... */
    static final BlockingQueue<String> HEARD = new LinkedBlockingQueue<>();
    /**
     * Set by OtherMod's constructor while the server starts; null before that.
     */
    static PregenApi api;

    /** Another mod's @Mod class: it takes the API and listens when the loader constructs it. */
    public static final class OtherMod {
        public OtherMod() {
            api = UltraFastPregenApi.get().orElseThrow();
            api.addListener(new PregenListener() {
                @Override
                public void onServerStarted() {
                    HEARD.add("server started");
                }

                @Override
                public void onServerStopping() {
                    HEARD.add("server stopping");
                }

                @Override
                public void onStart(PregenStatus status) {
                    HEARD.add("start " + status.state());
                }

                @Override
                public void onProgress(PregenStatus status) {
                    HEARD.add("progress " + status.state() + " " + status.completedChunks());
                }

                @Override
                public void onFinish(PregenStatus status) {
                    HEARD.add("finish " + status.state() + " " + status.completedChunks() + " kept " + status.keptChunks());
                }

                @Override
                public void onChunksSaved(String dimension, long[] chunks) {
                    StringBuilder saved = new StringBuilder("saved " + dimension);
                    // Each packed chunk long is split with ChunkPos.getX and getZ into "x,z", so
                    // one save call gives a single line such as "saved minecraft:overworld 1,2
                    // 1,3".
                    for (long chunk : chunks) {
                        saved.append(' ').append(ChunkPos.getX(chunk)).append(',').append(ChunkPos.getZ(chunk));
                    }
                    HEARD.add(saved.toString());
                }
            });
        }
    }

    /**
     * Static, so all tests in the class share one directory that holds the server's world.
     */
    @TempDir
    static Path game;
    static StandInServer server;

    @BeforeAll
    static void startServer() throws IOException {
        // A fixed seed of 42; OtherMod is listed with no dependencies, so the loader constructs it
        // along with the server.
        server = StandInServer.start(game.resolve("world"), 42L,
                new StandInServer.ModEntry("othermod", "1.0.0", Map.of(), OtherMod.class));
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /** The next event heard; the run's threads tell them. */
    private static String next() throws InterruptedException {
        // Waits at most 60 seconds; null means nothing arrived, which fails the test instead of
        // blocking forever.
        String event = HEARD.poll(60, TimeUnit.SECONDS);
        assertNotNull(event, "nothing heard");
        return event;
    }

    /** Events up to and including the run's finish. */
    private static String untilFinish(Set<String> saved, List<String> others) throws InterruptedException {
        // Loops until a finish event; every saved event must name the overworld and no chunk may
        // be saved twice in one run; all other events go to the caller's list in arrival order.
        for (String event = next();; event = next()) {
            if (event.startsWith("finish ")) {
                return event;
            }
            if (event.startsWith("saved ")) {
                String dimension = "saved " + OVERWORLD + " ";
                assertTrue(event.startsWith(dimension), event);
                for (String chunk : event.substring(dimension.length()).split(" ")) {
                    // TreeSet.add returns false for a chunk already present, which marks a
                    // duplicate save.
                    assertTrue(saved.add(chunk), "saved twice: " + chunk);
                }
            } else {
                others.add(event);
            }
        }
    }

    @Test
    @Order(1)
    void aSquareStartIsHeardFromStartToFinish() throws Exception {
        // The listener was registered before the server started, so the start notice is the first
        // event queued.
        assertEquals("server started", next());
        assertFalse(api.isRunning());
        // No run has happened yet, so there is no status.
        assertTrue(api.status().isEmpty());
        // Radius 48 around 0, 0 covers blocks -48..47, which are chunks -3..2.
        StartResult started = api.start(PregenRequest.square(OVERWORLD, 0, 0, 48));
        assertTrue(started.started(), started.message());
        assertEquals(PregenStatus.State.RUNNING, started.status().state());
        assertTrue(api.isRunning());
        assertEquals("start RUNNING", next());

        Set<String> saved = new TreeSet<>();
        List<String> others = new ArrayList<>();
        // 6 x 6 = 36 chunks completed; none existed before, so none were kept.
        assertEquals("finish COMPLETED 36 kept 0", untilFinish(saved, others));
        Set<String> area = new TreeSet<>();
        for (int x = -3; x <= 2; x++) {
            for (int z = -3; z <= 2; z++) {
                area.add(x + "," + z);
            }
        }
        assertEquals(area, saved);
        // At this size the only progress event arrives after all 36 chunks.
        assertEquals(List.of("progress RUNNING 36"), others);
        assertFalse(api.isRunning());
        PregenStatus status = api.status().orElseThrow();
        assertEquals(PregenStatus.State.COMPLETED, status.state());
        assertEquals(PregenRequest.square(OVERWORLD, 0, 0, 48), status.request());
        assertEquals(1.0, status.fraction());
        // A finished run reports -1 as remaining time.
        assertEquals(-1L, status.remainingMillis());

        // An API start keeps existing chunks when asked, whatever the file says, and always generates in full.
        server.run("/pregen set skip_existing_chunks false");
        server.run("/pregen set depth terrain");
        // Radius 64 covers chunks -4..3 (64 chunks); the last argument asks to keep existing
        // chunks, so the 36 from the first run are kept although the file says
        // skip_existing_chunks=false.
        assertTrue(api.start(new PregenRequest(OVERWORLD, PregenRequest.Shape.SQUARE, 64, 0, 0, 0, true)).started());
        assertEquals("start RUNNING", next());
        assertEquals("finish COMPLETED 64 kept 36", untilFinish(new TreeSet<>(), new ArrayList<>()));
        // Puts the file settings back for the later tests.
        server.run("/pregen set skip_existing_chunks true");
        server.run("/pregen set depth full");
        // Row z = -4 holds only chunks new to this run, so storing them in full shows that
        // depth=terrain from the file was not applied.
        for (int x = -4; x <= 3; x++) {
            assertTrue(RunChecks.storedFull(server.server().overworld(), x, -4), x + ", -4");
        }
    }

    @Test
    @Order(2)
    void stopEndsTheRunAndResumeFinishesIt() throws Exception {
        // stop with no run in progress returns false.
        assertFalse(api.stop());
        // 128 blocks in tiles of 32: 16 batches.
        assertTrue(api.start(new PregenRequest(OVERWORLD, PregenRequest.Shape.SQUARE, 64, 1600, 0, 32, false)).started());
        assertEquals("start RUNNING", next());
        // Waiting for the first save means some chunks are done before the stop, so done > 0 holds
        // below.
        assertTrue(next().startsWith("saved " + OVERWORLD));
        // While a run is active a second start is refused, and the result equals a plain refusal.
        assertEquals(StartResult.refused("A pre-generation task is already currently running!"),
                api.start(PregenRequest.square(OVERWORLD, 0, 0, 16)));
        assertTrue(api.stop());
        String stopped = untilFinish(new TreeSet<>(), new ArrayList<>());
        assertTrue(stopped.startsWith("finish STOPPED "), stopped);
        long done = api.status().orElseThrow().completedChunks();
        assertTrue(done > 0 && done < 64, stopped);

        // resume rebuilds the request from what the world's save file recorded.
        StartResult resumed = api.resume(OVERWORLD);
        assertEquals(new StartResult(true, "Started.", resumed.status()), resumed);
        assertEquals(PregenRequest.square(OVERWORLD, 1600, 0, 64), resumed.status().request());
        assertEquals("start RUNNING", next());
        // Chunks finished before the stop are counted as kept in the resumed run, so kept equals
        // done.
        assertEquals("finish COMPLETED 64 kept " + done, untilFinish(new TreeSet<>(), new ArrayList<>()));
    }

    @Test
    @Order(3)
    void whatCannotRunIsRefusedAndAFailedRunEnds() throws Exception {
        // The end is not loaded on this server, so both start and resume refuse it.
        assertEquals(StartResult.refused("Dimension minecraft:the_end is not loaded."),
                api.start(PregenRequest.square("minecraft:the_end", 0, 0, 48)));
        assertEquals(StartResult.refused("Dimension minecraft:the_end is not loaded."), api.resume("minecraft:the_end"));
        // The nether is loaded but has no recorded run.
        assertEquals(StartResult.refused("No earlier Ultra Fast Pregen run is recorded in minecraft:the_nether."
                + " Start one with /pregen start <world_k>."), api.resume("minecraft:the_nether"));

        // A save file that cannot be read: resume refuses, and a start fails and ends.
        Path save = PreGenSaveFile.fileFor(server.server().overworld());
        Files.delete(save);
        // A directory where the save file should be makes that file unreadable.
        Files.createDirectories(save);
        assertTrue(api.resume(OVERWORLD).message().startsWith("Could not read the save file: "));
        // The start itself is accepted; the run then ends FAILED with no chunk completed.
        assertTrue(api.start(PregenRequest.square(OVERWORLD, 3200, 0, 48)).started());
        String failed = untilFinish(new TreeSet<>(), new ArrayList<>());
        assertEquals("finish FAILED 0 kept 0", failed);
        assertEquals(PregenStatus.State.FAILED, api.status().orElseThrow().state());
        assertFalse(api.isRunning());
        // Removes the directory so the save path is free again.
        Files.delete(save);
    }

    @Test
    @Order(4)
    void aStoppingServerIsHeard() throws Exception {
        // Stopping fires onServerStopping; @AfterAll calls stop once more.
        server.stop();
        assertEquals("server stopping", next());
    }
}
