/*
 * Starts a server with two mods that carry compatibility properties: one requires Minecraft's own
 * terrain and one lists compatible mixins. It then checks that the requirement turns every terrain
 * shortcut in WorldgenCompat off while light stays on, and that the mixin list was recorded.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;
import standin.StandInServer.ModEntry;

/** Other mods' compatibility properties, read when the loader constructs the mod. */
class MinecraftTerrainTest {
    @TempDir
    static Path game;
    static StandInServer server;

    @BeforeAll
    static void startServer() throws IOException {
        // The ridgemod list mixes a class name with the number 7, and the expected map holds only
        // the name, so entries that are not strings are dropped.
        server = StandInServer.start(game.resolve("world"), 42L,
                new ModEntry("cavemod", "2.1", Map.of("ultrafastpregen_minecraft_terrain", "its caves read the noise")),
                new ModEntry("ridgemod", "1.0", Map.of("ultrafastpregen_compatible_mixins",
                        List.of("org.ridge.mixin.NoiseChunkMixin", 7))));
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void minecraftTerrainRequirementTurnsTheTerrainShortcutsOff() {
        // Each check answers false because cavemod set the Minecraft-terrain property, whatever
        // ridgemod declares.
        assertFalse(WorldgenCompat.fastNoiseFillAllowed());
        assertFalse(WorldgenCompat.noiseChunkWrapAllowed());
        assertFalse(WorldgenCompat.surfaceShortcutsAllowed());
        assertFalse(WorldgenCompat.oreHeightsAllowed());
        assertFalse(WorldgenCompat.paletteGrowthAllowed());
        assertFalse(WorldgenCompat.aquiferOptimizationAllowed());
        assertFalse(WorldgenCompat.blockBitsAllowed());
        assertFalse(WorldgenCompat.deepSurfaceAllowed());
        // Light is not terrain.
        assertTrue(WorldgenCompat.parallelLightAllowed());
    }

    /** Only a mixin weaves the shortcuts, so on the stand-in the declaration is seen where it is kept. */
    @Test
    void declaredCompatibleMixinIsTaken() throws ReflectiveOperationException {
        Field declared = WorldgenCompat.class.getDeclaredField("compatibleMixins");
        // The field is private and static, so reflection reads it with a null receiver; the map
        // goes from mixin class name to the id of the mod that declared it.
        declared.setAccessible(true);
        assertEquals(Map.of("org.ridge.mixin.NoiseChunkMixin", "ridgemod"), declared.get(null));
    }
}
