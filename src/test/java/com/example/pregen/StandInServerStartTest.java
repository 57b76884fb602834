package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.pongsapat3791.ultrafastpregen.api.PregenApi;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Job 1 (issue 6): the stand-in server starts the mod as the loader does, and its console runs /pregen. */
class StandInServerStartTest {
    @TempDir
    static Path dir;
    private static StandInServer server;

    /** Another mod in the mod list; its compatibility properties are MinecraftTerrainTest's. */
    @BeforeAll
    static void launch() throws IOException {
        server = StandInServer.start(dir.resolve("world"), 42L, new StandInServer.ModEntry("othermod", "2.1", Map.of()));
    }

    @AfterAll
    static void close() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    void theLoaderConstructsTheModWithItsModListAndConfigFolderAndHooksTheServer() throws Exception {
        PregenApi api = UltraFastPregenApi.get().orElseThrow();
        assertEquals("1.0.0", api.modVersion(), "the version of mods.toml");
        PregenWorlds.ServerFacts facts = api.worlds().facts();
        assertEquals("neoforge", facts.loader());
        assertEquals(Map.of("othermod", "2.1", "ultrafastpregen", "1.0.0"), facts.mods());

        // The server's start and first tick reached the mod.
        assertTrue(api.worlds().serverRunning());
        server.tick(2);
        assertTrue(PregenRuns.checkedForResume(server.server()));

        // The config folder is config/ beside the world.
        List<String> replies = server.run("/pregen set batch_size 512");
        assertEquals(1, replies.size(), replies.toString());
        assertTrue(replies.get(0).contains("batch_size=512 saved"), replies.get(0));
        assertTrue(Files.readString(dir.resolve("config").resolve(PreGenConfig.FILE_NAME)).contains("batch_size=512"));
    }

    /** The real main, as the README starts it, with a console session typed on its standard input. */
    @Test
    void theConsoleOfTheRealMainRunsAndReportsARun() throws Exception {
        Path home = Files.createDirectory(dir.resolve("main"));
        Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.StandInServer", "world", "5")
                .directory(home.toFile()).redirectErrorStream(true).start();
        BlockingQueue<String> out = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(java.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    out.add(line);
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        try (Writer console = java.outputWriter(StandardCharsets.UTF_8)) {
            // Matched without the § colour codes, which the child writes in its own charset.
            type(console, "/pregen status");
            await(out, "Idle", "(No active pre-generation task)");
            type(console, "/pregen radius 48");
            await(out, "Next /pregen start generates", "96 blocks x 96 blocks");
            type(console, "/pregen start");
            await(out, "[PreGen] Finished 96 blocks x 96 blocks in minecraft:overworld", "36 of 36 chunks");
            type(console, "/pregen status");
            await(out, "Overall Progress:", "100.0%");
            await(out, "Completed Tiles:", "1 / 1");
            await(out, "Processed Chunks:", "36 / 36");
            type(console, "stop");
            assertTrue(java.waitFor(60, TimeUnit.SECONDS), "the server stops on stop");
            assertEquals(0, java.exitValue());
        } finally {
            java.destroyForcibly();
        }
        // Chunks -3..2 on both axes: the four regions around 0, 0.
        for (String region : List.of("r.-1.-1.mca", "r.-1.0.mca", "r.0.-1.mca", "r.0.0.mca")) {
            assertTrue(Files.size(home.resolve("world/region").resolve(region)) > 8192, region);
        }
    }

    private static void type(Writer console, String line) throws IOException {
        console.write(line + "\n");
        console.flush();
    }

    /** Waits for a line holding all of {@code parts}, skipping the lines before it. */
    private static void await(BlockingQueue<String> out, String... parts) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
        while (true) {
            String line = out.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            assertNotNull(line, "no line with " + List.of(parts));
            if (List.of(parts).stream().allMatch(line::contains)) {
                return;
            }
        }
    }
}
