/*
 * Checks that FeatureBiomes gives the very same biome Holder as a BiomeManager at every sampled
 * block, with both built on one region and one zoom seed. The region reads noise biomes from
 * ProtoChunks it filled from a fixed patch pattern, and hands out those chunks through
 * pregen$getBiomeChunk. The comparison therefore covers whatever FeatureBiomes reads from chunks
 * directly against the manager's path through getNoiseBiome.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;

import org.junit.jupiter.api.Test;

class FeatureBiomesTest {

    /**
     * Three separate Biome objects give three distinguishable holders for assertSame and for
     * counting.
     */
    @SuppressWarnings("unchecked")
    private static final Holder<Biome>[] BIOMES = new Holder[] {
            Holder.direct(new Biome()), Holder.direct(new Biome()), Holder.direct(new Biome())};

    /** Patches of three biomes, two quarts wide in X, three in Z, changing at quart Y 3. */
    private static Holder<Biome> patch(int quartX, int quartY, int quartZ) {
        // floorMod keeps the index in 0 to 2 for negative quarts. For example, (-1, 0, 4) gives -1
        // + 1 + 0 = 0, so BIOMES[0].
        return BIOMES[Math.floorMod(Math.floorDiv(quartX, 2) + Math.floorDiv(quartZ, 3) + (quartY >= 3 ? 1 : 0), 3)];
    }

    /**
     * A region as the mixin makes it: its noise biomes come from its chunks, which it also hands
     * out; chunk X 1 is missing, where the region answers from its own fallback.
     */
    private static final class Region implements BiomeManager.NoiseBiomeSource, BiomeChunkSource {
        final Map<Long, ChunkAccess> chunks = new HashMap<>();

        Region() {
            var biomes = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY).registryOrThrow(Registries.BIOME);
            for (int chunkX = -3; chunkX <= 3; chunkX++) {
                for (int chunkZ = -3; chunkZ <= 3; chunkZ++) {
                    // Skipping chunk X 1 (blocks 16 to 31) leaves a column where only the fallback
                    // in getNoiseBiome answers.
                    if (chunkX == 1) {
                        continue;
                    }
                    // A minimum y of -16 and a height of 48 give blocks -16 to 31, and the test's
                    // y loop runs past both ends.
                    ProtoChunk chunk = new ProtoChunk(new ChunkPos(chunkX, chunkZ), UpgradeData.EMPTY,
                            LevelHeightAccessor.create(-16, 48), biomes, null);
                    // The resolver here ignores its sampler, so null is passed for it.
                    chunk.fillBiomesFromNoise((x, y, z, sampler) -> patch(x, y, z), null);
                    chunks.put(ChunkPos.asLong(chunkX, chunkZ), chunk);
                }
            }
        }

        @Override
        public ChunkAccess pregen$getBiomeChunk(int chunkX, int chunkZ) {
            return chunks.get(ChunkPos.asLong(chunkX, chunkZ));
        }

        @Override
        public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
            // quart >> 2 gives the chunk coordinate. Where no chunk exists, patch gives the biome
            // the chunk would have held.
            ChunkAccess chunk = pregen$getBiomeChunk(quartX >> 2, quartZ >> 2);
            return chunk != null ? chunk.getNoiseBiome(quartX, quartY, quartZ) : patch(quartX, quartY, quartZ);
        }
    }

    @Test
    void sameBiomeAsTheManagerItStandsFor() {
        Region region = new Region();
        // Both sides get the same hashed seed, so their zoom offsets must agree.
        long zoomSeed = BiomeManager.obfuscateSeed(12345L);
        BiomeManager manager = new BiomeManager(region, zoomSeed);
        FeatureBiomes features = new FeatureBiomes(region, zoomSeed);
        Set<Holder<Biome>> seen = new HashSet<>();
        // Across chunk borders, the missing chunk column and the clamped heights above and below.
        for (int x = -40; x <= 40; x++) {
            for (int y = -24; y <= 56; y += 3) {
                for (int z = -40; z <= 40; z += 3) {
                    BlockPos pos = new BlockPos(x, y, z);
                    Holder<Biome> expected = manager.getBiome(pos);
                    assertSame(expected, features.getBiome(pos), () -> pos.toString());
                    seen.add(expected);
                }
            }
        }
        // All three biomes occurred, so the match was not won on a single biome everywhere.
        assertEquals(BIOMES.length, seen.size());
    }
}
