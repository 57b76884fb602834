/*
 * Checks what a run does to chunks the server already holds in memory inside the area. A held
 * chunk that was never generated receives the generated blocks in the same object. A held chunk
 * that was generated is kept or overwritten depending on skip_existing_chunks. hold loads a chunk
 * to FULL through the overworld's chunk source, and start selects a square of radius 48 at the
 * given x and waits for the run to end.
 */
package com.example.pregen;

import static com.example.pregen.RunChecks.awaitRun;
import static com.example.pregen.RunChecks.storedFull;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import org.junit.jupiter.api.Test;

/** Chunks the server holds inside the area receive the generated content. */
class PregenLoadedChunksTest extends OnStandInServer {

    private static ChunkAccess hold(int chunkX, int chunkZ) {
        return overworld.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
    }

    /**
     * Radius 48 at a center x of 16·c covers chunks c-3..c+2 on x and -3..2 on z.
     */
    private static DynamicBatchPreGen start(int centerX) throws InterruptedException {
        server.run("/pregen center " + centerX + " 0");
        server.run("/pregen radius 48");
        server.run("/pregen start");
        return awaitRun();
    }

    @Test
    void aHeldChunkNeverGeneratedReceivesTheGeneratedOne() throws Exception {
        server.run("/pregen set skip_existing_chunks true");
        ChunkAccess held = hold(1, 1);
        // Block 20, -60, 20 lies in chunk 1, 1; it reads air before the run and stone after it.
        BlockPos deep = new BlockPos(20, -60, 20);
        assertEquals(Blocks.AIR.defaultBlockState(), held.getBlockState(deep));
        assertTrue(start(0).isCompleted());
        // The run writes into the held object instead of replacing it.
        assertSame(held, hold(1, 1));
        assertEquals(ChunkStatus.FULL, held.getStatus());
        assertEquals(Blocks.STONE.defaultBlockState(), held.getBlockState(deep));
        assertTrue(storedFull(overworld, 1, 1));
    }

    @Test
    void aHeldGeneratedChunkIsKeptOrReplacedPerSkipExistingChunks() throws Exception {
        server.run("/pregen set skip_existing_chunks true");
        // Center 1600 covers chunks 97..102, so chunk 100, 0 is inside the area.
        start(1600);
        ChunkAccess held = hold(100, 0);
        // Block y 300 of chunk 100, 0; it is set on the server thread through submit and join so
        // the change is made before the next check.
        BlockPos marker = new BlockPos(1605, 300, 5);
        server.server().submit(() -> overworld.setBlock(marker, Blocks.STONE.defaultBlockState(), 18)).join();
        assertEquals(Blocks.STONE.defaultBlockState(), held.getBlockState(marker));

        // Forgotten by the save file, so the region files and the held chunk decide.
        server.run("/pregen reset");
        // After reset only the region files and the held chunk show these 36 chunks exist; with
        // skipping on they are all kept and the marker survives.
        assertEquals(36, start(1600).getKeptChunksCount());
        assertEquals(Blocks.STONE.defaultBlockState(), held.getBlockState(marker));

        server.run("/pregen set skip_existing_chunks false");
        // With skipping off all 36 are regenerated: the held object stays the same, but the marker
        // is replaced by the generated air.
        assertEquals(0, start(1600).getKeptChunksCount());
        assertSame(held, hold(100, 0));
        assertEquals(Blocks.AIR.defaultBlockState(), held.getBlockState(marker));
        assertEquals(ChunkStatus.FULL, held.getStatus());
    }
}
