package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import org.junit.jupiter.api.Test;

/** /pregen world, center, radius, shape, worldborder and spawn set the next run; bare, they show it. */
class PreGenParametersTest extends OnStandInServer {

    /** The last reply of a console line. */
    private static String reply(String line) {
        List<String> replies = server.run(line);
        // A command can answer with several lines; the selection summary is the last one.
        return replies.get(replies.size() - 1);
    }

    @Test
    void parametersSetTheNextStartAndShowWithoutArgument() throws InterruptedException {
        // Before anything is set: the caller's current world, center 0, 0, and a square sized by
        // the start.
        assertTrue(reply("/pregen world").contains("world §fyour current world§7, center §f[0, 0]§7, "
                + "§fa square of the size given to /pregen start§7."));

        server.run("/pregen world minecraft:the_nether");
        server.run("/pregen center 100 -200");
        server.run("/pregen radius 300");
        server.run("/pregen shape circle");
        // Each bare command prints the full selection, not just its own parameter.
        for (String bare : List.of("/pregen world", "/pregen center", "/pregen radius", "/pregen shape")) {
            assertTrue(reply(bare).contains("world §fminecraft:the_nether§7, center §f[100, -200]§7, "
                    + "§fa circle of radius 300 blocks§7."), bare);
        }

        // A new world's border is larger than /pregen's largest radius: capped at 50000, and said so.
        assertTrue(reply("/pregen worldborder").contains("center §f[0, 0]§a, 100k x 100k §7(the border is larger"));
        // The selected world's border, its center floored, as a square whatever shape was chosen.
        ServerLevel nether = server.server().getLevel(Level.NETHER);
        WorldBorder border = nether.getWorldBorder();
        // A center of -0.5 floors to -1 and 300.7 to 300; a size of 1001 is shown as 1k.
        border.setCenter(-0.5, 300.7);
        border.setSize(1001);
        server.run("/pregen shape circle");
        server.run("/pregen worldborder");
        assertTrue(reply("/pregen shape").contains("center §f[-1, 300]§7, §f1k x 1k§7."));

        BlockPos spawn = nether.getSharedSpawnPos();
        // Sets the center to the X and Z of the selected world's shared spawn.
        server.run("/pregen spawn");
        assertTrue(reply("/pregen center").contains("center §f[" + spawn.getX() + ", " + spawn.getZ() + "]§7"));

        // The next start takes them all.
        server.run("/pregen shape circle");
        server.run("/pregen radius 16");
        server.run("/pregen start");
        DynamicBatchPreGen run = PregenRuns.current();
        assertTrue(run.awaitEnd(60));
        // Radius 16 gives a size of 32 blocks, twice the radius.
        assertEquals(List.of("minecraft:the_nether", spawn.getX(), spawn.getZ(), 32, ChunkBatchPlan.Shape.CIRCLE),
                List.of(run.getWorldName(), run.getCenterX(), run.getCenterZ(), run.getSizeBlocks(), run.getShape()));
        assertTrue(run.isCompleted());
    }
}
