/*
 * Starts one server with one extra mod entry and checks what this start hands the mod. That covers
 * its version from mods.toml, the loader name and mod list in the facts, and the server start and
 * first-tick hooks. It also covers the config folder at config/ beside the world, where /pregen
 * set writes its setting.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.pongsapat3791.ultrafastpregen.api.PregenApi;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The stand-in server starts the mod as the loader does, and its console runs /pregen. */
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
        // launch may fail before server is assigned, so close checks for null.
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
        // The mod list holds both the given entry and this mod itself.
        assertEquals(Map.of("othermod", "2.1", "ultrafastpregen", "1.0.0"), facts.mods());

        // The server's start and first tick reached the mod.
        assertTrue(api.worlds().serverRunning());
        // Two ticks give the first-tick check for a run to continue time to happen.
        server.tick(2);
        assertTrue(PregenRuns.checkedForResume(server.server()));

        // The config folder is config/ beside the world.
        List<String> replies = server.run("/pregen set batch_size 512");
        assertEquals(1, replies.size(), replies.toString());
        assertTrue(replies.get(0).contains("batch_size=512 saved"), replies.get(0));
        // The setting reaches the config file on disk, not only the running server.
        assertTrue(Files.readString(dir.resolve("config").resolve(PreGenConfig.FILE_NAME)).contains("batch_size=512"));
    }
}
