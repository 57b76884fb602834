/*
 * Checks that a circular ChunkBatchPlan holds exactly the chunks with at least one block strictly
 * inside the circle. It checks this at hand-picked edge chunks and by brute force over chunks -5
 * to 5 on both axes. It also checks that totalChunks equals the brute-force count.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A circle plan's chunks; a chunk belongs to the area when any of its blocks does. */
class ChunkBatchPlanTest {
    @Test
    void circleContainsTheChunksReachingInsideItsEdge() {
        // Radius 50 around (2, 8), tiles of 2 x 2 chunks: chunk (2, 3)'s nearest block (32, 48) lies 30 and 40 away, on the edge.
        ChunkBatchPlan plan = new ChunkBatchPlan(100, ChunkBatchPlan.Shape.CIRCLE, 32, 2, 8);
        // Block (32, 48) is dx=30 and dz=40 from (2, 8), a distance of exactly 50, and the test
        // below is strictly less than, so this chunk is out.
        assertFalse(plan.containsChunk(2, 3));
        assertTrue(plan.containsChunk(1, 3));
        assertTrue(plan.containsChunk(2, 2));
        // West and north the nearest block is the chunk's last one: (-33, -17) inside, (-33, -33) not.
        assertTrue(plan.containsChunk(-3, -2));
        assertFalse(plan.containsChunk(-3, -3));

        // Every chunk, against its blocks one by one; the tiles hold all of them.
        int count = 0;
        for (int cx = -5; cx <= 5; cx++) {
            for (int cz = -5; cz <= 5; cz++) {
                boolean inside = false;
                for (int x = cx * 16; x < cx * 16 + 16; x++) {
                    for (int z = cz * 16; z < cz * 16 + 16; z++) {
                        inside |= (x - 2) * (x - 2) + (z - 8) * (z - 8) < 50 * 50;
                    }
                }
                assertEquals(inside, plan.containsChunk(cx, cz), cx + ", " + cz);
                count += inside ? 1 : 0;
            }
        }
        // The circle reaches blocks -48 to 52 east-west and -42 to 58 north-south, which is chunks
        // -3 to 3, all inside the checked range, so the count covers the whole plan.
        assertEquals(count, plan.totalChunks());
    }
}
