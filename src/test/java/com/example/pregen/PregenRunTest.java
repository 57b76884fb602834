/*
 * Runs /pregen start through console lines and then reads what ended up stored in region files and
 * in the world's save file. The checks cover a square run, the skip_existing_chunks and depth
 * settings, a circle, features crossing tile seams, and /pregen start with a size in thousands of
 * blocks. RunChecks supplies awaitRun, which returns the run that just ended, and stored and
 * storedFull, which read a chunk's saved tag. Chunk LastUpdate values compared before and after
 * show whether a kept chunk was written again.
 */
package com.example.pregen;

import static com.example.pregen.RunChecks.awaitRun;
import static com.example.pregen.RunChecks.stored;
import static com.example.pregen.RunChecks.storedFull;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import org.junit.jupiter.api.Test;

/** /pregen start generates, saves and records the area; skip_existing_chunks; depth; circle; world_k. */
class PregenRunTest extends OnStandInServer {

    /** Types the lines, the last one a start, and waits for the run it started. */
    private static DynamicBatchPreGen run(String... lines) throws InterruptedException {
        for (String line : lines) {
            server.run(line);
        }
        return awaitRun();
    }

    /**
     * Index [x - min][z - min] holds the LastUpdate of chunk x, z, so two calls over the same
     * square can be compared whole.
     */
    private static long[][] lastUpdates(int min, int max) {
        long[][] times = new long[max - min + 1][max - min + 1];
        for (int x = min; x <= max; x++) {
            for (int z = min; z <= max; z++) {
                times[x - min][z - min] = stored(overworld, x, z).getLong("LastUpdate");
            }
        }
        return times;
    }

    @Test
    void squareRunIsSavedAndRecordedThenKeptOrRegenerated() throws Exception {
        // Blocks -48..47: chunks -3..2.
        DynamicBatchPreGen task = run("/pregen set skip_existing_chunks true", "/pregen center 0 0",
                "/pregen shape square", "/pregen radius 48", "/pregen start");
        assertTrue(task.isCompleted());
        assertEquals(36, task.getTotalWorldChunks());
        assertEquals(36, task.getCompletedChunksCount());
        assertEquals(0, task.getKeptChunksCount());
        PreGenSaveFile save = PreGenSaveFile.load(overworld);
        assertTrue(save.lastCompleted());
        for (int x = -4; x <= 3; x++) {
            for (int z = -4; z <= 3; z++) {
                boolean inside = x >= -3 && x <= 2 && z >= -3 && z <= 2;
                assertEquals(inside, storedFull(overworld, x, z), x + ", " + z);
                assertEquals(inside, save.isDone(x, z), x + ", " + z);
            }
        }
        // Chunks -3..-1 lie in region -1, -1, since a region file holds 32 x 32 chunks.
        assertTrue(Files.exists(game.resolve("world/region/r.-1.-1.mca")));
        long[][] first = lastUpdates(-3, 2);

        // Ticks advance game time, so any rewrite would give a larger LastUpdate.
        server.tick(3);
        task = run("/pregen start");
        assertTrue(task.isCompleted());
        // All 36 exist in full and skipping is on, so every chunk is kept and the LastUpdate
        // values stay the same.
        assertEquals(36, task.getKeptChunksCount());
        assertTrue(Arrays.deepEquals(first, lastUpdates(-3, 2)), "kept chunks were written again");

        // A part-generated run keeps fully generated chunks, even with skipping off.
        server.tick(3);
        task = run("/pregen set skip_existing_chunks false", "/pregen set depth terrain", "/pregen start");
        assertEquals(36, task.getKeptChunksCount());
        assertTrue(Arrays.deepEquals(first, lastUpdates(-3, 2)));

        server.tick(3);
        // Full depth with skipping off regenerates all 36 chunks.
        task = run("/pregen set depth full", "/pregen start");
        assertTrue(task.isCompleted());
        assertEquals(0, task.getKeptChunksCount());
        assertEquals(36, task.getCompletedChunksCount());
        long[][] again = lastUpdates(-3, 2);
        // Array index 0..5 maps to chunk -3..2, hence the x - 3 and z - 3 below.
        for (int x = 0; x < 6; x++) {
            for (int z = 0; z < 6; z++) {
                assertTrue(again[x][z] > first[x][z], "chunk not regenerated");
                assertTrue(storedFull(overworld, x - 3, z - 3));
            }
        }
    }

    @Test
    void partDepthsLeavePartGeneratedChunks() throws Exception {
        server.run("/pregen set skip_existing_chunks true");
        // Chunks 47..52 and 97..102 on x, -3..2 on z.
        run("/pregen shape square", "/pregen radius 48", "/pregen set depth features", "/pregen center 800 0",
                "/pregen start");
        run("/pregen set depth terrain", "/pregen center 1600 0", "/pregen start");
        // Puts full depth back for the other tests.
        server.run("/pregen set depth full");
        for (int z = -3; z <= 2; z++) {
            for (int x = 47; x <= 52; x++) {
                CompoundTag features = stored(overworld, x, z);
                assertFalse(WorldChunkIO.isFullyGenerated(features));
                // A depth of features stores chunks at the features status, and a depth of terrain
                // stores them at a status before features.
                assertEquals("minecraft:features", features.getString("Status"));
                CompoundTag terrain = stored(overworld, x + 50, z);
                assertFalse(WorldChunkIO.isFullyGenerated(terrain));
                assertFalse(ChunkStatus.byName(terrain.getString("Status")).isOrAfter(ChunkStatus.FEATURES),
                        terrain.getString("Status"));
            }
        }
    }

    @Test
    void circleRunLeavesTheCornersOut() throws Exception {
        // Radius 80 around chunk 200, 0: the 10 x 10 chunks 195..204, -5..4 bound it.
        DynamicBatchPreGen task = run("/pregen set depth full", "/pregen shape circle", "/pregen center 3200 0",
                "/pregen radius 80", "/pregen start");
        server.run("/pregen shape square");
        assertTrue(task.isCompleted());
        PreGenSaveFile save = PreGenSaveFile.load(overworld);
        int full = 0;
        int done = 0;
        for (int x = 195; x <= 204; x++) {
            for (int z = -5; z <= 4; z++) {
                full += storedFull(overworld, x, z) ? 1 : 0;
                done += save.isDone(x, z) ? 1 : 0;
            }
        }
        // A circle covers fewer than the 100 chunks of its bounding square.
        assertTrue(task.getTotalWorldChunks() < 100);
        assertEquals(task.getTotalWorldChunks(), full);
        assertEquals(task.getTotalWorldChunks(), done);
        // Corner chunks lie outside the circle.
        for (int[] corner : new int[][] {{195, -5}, {196, -5}, {195, -4}, {204, -5}, {195, 4}, {204, 4}}) {
            assertFalse(storedFull(overworld, corner[0], corner[1]));
            assertFalse(save.isDone(corner[0], corner[1]));
        }
        // Chunks at the middle of an edge lie inside.
        assertTrue(storedFull(overworld, 195, 0) && storedFull(overworld, 200, -5) && storedFull(overworld, 197, -5));
        assertEquals(ChunkBatchPlan.Shape.CIRCLE, save.lastShape());
    }

    /** Column x of a stored chunk, by y and z; null when nothing is stored. */
    private static BiFunction<Integer, Integer, BlockState> storedColumn(int chunkX, int chunkZ, int x) {
        CompoundTag tag = stored(overworld, chunkX, chunkZ);
        SeamWrites.Final blocks = tag == null ? null : SeamWrites.finalFromStored(tag, -4, 24, ChunkStatus.EMPTY);
        // states() starts at section -4, so (y >> 4) + 4 picks the section and y & 15 the height
        // inside it; y -64 gives section index 0.
        return blocks == null ? null : (y, z) -> blocks.states()[(y >> 4) + 4].get(x, y & 15, z);
    }

    /** From y 96 up, above the highest ground, the west chunk's east column goes on in the east chunk's west column. */
    private static void assertFeaturesCross(BiFunction<Integer, Integer, BlockState> west,
            BiFunction<Integer, Integer, BlockState> east) {
        // Counting blocks that are not air makes sure the two columns do not match only because
        // both are empty.
        int placed = 0;
        for (int z = 0; z < 16; z++) {
            for (int y = 96; y < 320; y++) {
                assertSame(west.apply(y, z), east.apply(y, z));
                placed += west.apply(y, z).isAir() ? 0 : 1;
            }
        }
        assertTrue(placed > 0, "no feature on the east edge");
    }

    @Test
    void featuresReachAcrossTileSeamsTheRingAndAHeldChunk() throws Exception {
        // Radius 80 around chunk 400, 0 (chunks 395..404, -5..4) in tiles of 2 x 2 chunks; the server holds 405, 0.
        ChunkAccess held = overworld.getChunkSource().getChunk(405, 0, ChunkStatus.FULL, true);
        // Radius 80 at 6400 is chunk 400, bounded by 395..404; a batch size of 32 makes tiles of 2
        // x 2 chunks, so many tile seams lie inside the circle.
        assertTrue(PregenRuns.start(overworld, 160, ChunkBatchPlan.Shape.CIRCLE, 6400, 0, false, 32, false).started());
        awaitRun();
        PreGenSaveFile save = PreGenSaveFile.load(overworld);
        int rings = 0;
        for (int x = 395; x <= 404; x++) {
            for (int z = -5; z <= 4; z++) {
                boolean ring = false;
                // near runs over a 3 x 3 neighbourhood, with offsets -1..1 from near % 3 and near
                // / 3; a chunk is in the ring when it is not done but touches a chunk that is.
                for (int near = 0; near < 9; near++) {
                    ring |= !save.isDone(x, z) && save.isDone(x + near % 3 - 1, z + near / 3 - 1);
                }
                if (ring) {
                    rings++;
                    // Ring chunks are stored at initialize_light and recorded as saved early.
                    assertEquals("minecraft:initialize_light", stored(overworld, x, z).getString("Status"));
                    assertTrue(save.savedEarly(x, z));
                }
                BiFunction<Integer, Integer, BlockState> east = storedColumn(x + 1, z, 0);
                // For every chunk done or in the ring that has a stored east neighbour, its column
                // 15 must continue in the neighbour's column 0.
                if ((ring || save.isDone(x, z)) && east != null) {
                    assertFeaturesCross(storedColumn(x, z, 15), east);
                }
            }
        }
        assertTrue(rings > 0);
        // The last chunk's east column is compared with the held chunk 405, 0, read at world x 405
        // * 16 = 6480.
        assertFeaturesCross(storedColumn(404, 0, 15), (y, z) -> held.getBlockState(new BlockPos(405 * 16, y, z)));
    }

    @Test
    void worldKStartAndItsProfile() throws Exception {
        server.run("/pregen shape square");
        server.run("/pregen center 29999400 0");
        // 1k wide: 500 + 160 blocks past the center reach past the world limit.
        for (String start : List.of("/pregen start 1", "/pregen start 1 profile")) {
            // 1k wide means 500 blocks either side; with the 160 blocks added, 29999400 + 660 =
            // 30000060, which is past 29999984, so both forms are refused before any run.
            assertEquals(List.of("§c[PreGen] 1k x 1k centered on [29999400, 0] reaches past the world limit of ±29999984."),
                    server.run(start));
        }
        // The profile flag as /pregen start <world_k> profile passes it, on a small area.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // Radius 96 square at 4800 with the profile flag on, so each batch logs its profile
            // and seam lines.
            assertTrue(PregenRuns.start(overworld, 96, ChunkBatchPlan.Shape.SQUARE, 4800, 0, true).started());
            awaitRun();
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("[PreGen] Batch 1 profile: "), log.toString());
        assertTrue(log.toString().contains("[PreGen] Batch 1 seams: carried "), log.toString());
    }
}
