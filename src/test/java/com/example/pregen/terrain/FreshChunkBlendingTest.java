/*
 * Checks FreshChunkBlending.canSkip, which allows skipping only when no chunk within the radius of
 * the center carries BlendingData. Chunks inside the region come from the given list. Chunks past
 * it come from the lookup, and a null answer counts against skipping.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.blending.BlendingData;

import org.junit.jupiter.api.Test;

class FreshChunkBlendingTest {

    private static final Registry<Biome> BIOMES =
            RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY).registryOrThrow(Registries.BIOME);

    private static ChunkAccess chunk(int x, int z, boolean old) {
        // A chunk built with BlendingData counts as old; one built with null counts as fresh.
        return new ProtoChunk(new ChunkPos(x, z), UpgradeData.EMPTY, LevelHeightAccessor.create(0, 16), BIOMES,
                old ? new BlendingData() : null);
    }

    /** A region's 5 by 5 chunks around (10, -4), row by row, with the old chunks given. */
    private static List<ChunkAccess> region(ChunkPos... old) {
        List<ChunkAccess> cache = new ArrayList<>();
        // Row by row, z from -6 to -2 and x from 8 to 12, is radius 2 around (10, -4). The list
        // index is (z + 6) * 5 + (x - 8).
        for (int z = -6; z <= -2; z++) {
            for (int x = 8; x <= 12; x++) {
                cache.add(chunk(x, z, List.of(old).contains(new ChunkPos(x, z))));
            }
        }
        return cache;
    }

    @Test
    void skipsOnlyWhenNoOldChunkIsWithinTheRadius() {
        ChunkPos center = new ChunkPos(10, -4);
        FreshChunkBlending.ChunkLookup fresh = (x, z) -> chunk(x, z, false);
        assertTrue(FreshChunkBlending.canSkip(region(), center, 2, fresh));

        // An old chunk in the region's corner counts at radius 2, not at radius 1.
        List<ChunkAccess> oldCorner = region(new ChunkPos(12, -6));
        // (12, -6) lies 2 chunks off the center on both axes.
        assertFalse(FreshChunkBlending.canSkip(oldCorner, center, 2, fresh));
        assertTrue(FreshChunkBlending.canSkip(oldCorner, center, 1, fresh));

        // Past the region the lookup answers: an old chunk there counts, and so does an unknown one.
        assertTrue(FreshChunkBlending.canSkip(region(), center, 3, fresh));
        // At radius 3 the lookup covers x 7 to 13 and z -7 to -1, so (7, -1) is its corner.
        assertFalse(FreshChunkBlending.canSkip(region(), center, 3, (x, z) -> chunk(x, z, x == 7 && z == -1)));
        // A null from the lookup, here for the whole x = 13 column, counts against skipping.
        assertFalse(FreshChunkBlending.canSkip(region(), center, 3, (x, z) -> x == 13 ? null : chunk(x, z, false)));
    }
}
