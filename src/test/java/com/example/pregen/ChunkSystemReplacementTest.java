/*
 * Starts a server whose mod list holds a mod that replaces the chunk system. It checks that both
 * forms of the start command are refused with the matching message and leave no current run.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;
import standin.StandInServer.ModEntry;

/** A mod that replaces Minecraft's chunk system in the mod list. */
class ChunkSystemReplacementTest {
    @TempDir
    static Path game;
    static StandInServer server;

    @BeforeAll
    static void startServer() throws IOException {
        server = StandInServer.start(game.resolve("world"), 42L, new ModEntry("c2me", "0.2.0", Map.of()));
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void startIsRefused() {
        // An area is set first, so the refusal cannot be put down to the start having no area.
        server.run("/pregen radius 16");
        for (String start : List.of("/pregen start", "/pregen start 1")) {
            List<String> replies = server.run(start);
            assertTrue(replies.get(0).startsWith("§c[PreGen] C2ME replaces Minecraft's chunk system"), start + ": " + replies);
        }
        // No run was recorded, so the refusal came before anything started.
        assertNull(PregenRuns.current());
    }
}
