/*
 * Gives subclasses one server per test class, started on a fresh temporary world before the tests
 * and stopped after them, with the overworld kept as a static field.
 */
package com.example.pregen;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** A test class that runs on one stand-in server with the default mod list (one JVM per class). */
abstract class OnStandInServer {
    @TempDir
    static Path game;
    static StandInServer server;
    static ServerLevel overworld;

    @BeforeAll
    static void startServer() throws IOException {
        server = StandInServer.start(game.resolve("world"), 42L);
        overworld = server.server().overworld();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }
}
