/*
 * Answers biome lookups by sampling the noise biomes at the eight cell corners around a position.
 * It returns the shared biome when all eight are the same holder, and otherwise the corner that
 * SurfaceBiomes.nearestCorner picks with the zoom seed. noiseBiome reads the corners from one
 * cached biome chunk and fetches a new one only when a corner falls in a different section column.
 * The corners array and the chunk fields are reused on every call, which is why an instance
 * belongs to one thread.
 */
package com.example.pregen.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The biome manager of a FEATURES region: the same pick among the eight noise cells around a
 * position as the manager it replaces (see {@link SurfaceBiomes#apply}), with the cells read
 * straight from the last biome chunk used and the distances skipped when all eight agree.
 * One per region, so it is used by one thread.
 */
public final class FeatureBiomes extends BiomeManager {

    /**
     * Seeded once from the system property when the class loads, defaulting to true; being
     * volatile, a later change is seen by every thread.
     */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.featureBiomes", "true"));

    private final NoiseBiomeSource source;
    private final BiomeChunkSource chunks;
    private final long zoomSeed;

    private final Holder<Biome>[] corners = new Holder[8];

    /** MAX_VALUE until a chunk has been read. */
    private int chunkX = Integer.MAX_VALUE, chunkZ;
    private ChunkAccess chunk;

    public FeatureBiomes(NoiseBiomeSource source, long zoomSeed) {
        super(source, zoomSeed);
        this.source = source;
        // Null when the source cannot hand out biome chunks; every corner then goes to
        // source.getNoiseBiome.
        this.chunks = source instanceof BiomeChunkSource biomeChunks ? biomeChunks : null;
        this.zoomSeed = zoomSeed;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // Example: x=37 gives quartX=35, cellX=8 and dx=0.75.
        int quartX = pos.getX() - 2;
        int quartY = pos.getY() - 2;
        int quartZ = pos.getZ() - 2;
        int cellX = quartX >> 2;
        int cellY = quartY >> 2;
        int cellZ = quartZ >> 2;

        // Bit 4 selects x, bit 2 y, bit 1 z, as in the distance loop below.
        Holder<Biome>[] corners = this.corners;
        boolean same = true;
        for (int i = 0; i < 8; i++) {
            corners[i] = noiseBiome((i & 4) == 0 ? cellX : cellX + 1, (i & 2) == 0 ? cellY : cellY + 1,
                    (i & 1) == 0 ? cellZ : cellZ + 1);
            // Compared by identity, so equal holders that are distinct objects count as differing
            // and only cost the distance pick below.
            same &= corners[i] == corners[0];
        }
        // The pick is always one of the eight, so when they agree no distance is needed.
        if (same) {
            return corners[0];
        }

        return corners[SurfaceBiomes.nearestCorner(zoomSeed, quartX, quartY, quartZ)];
    }

    /** The noise biome at quart coordinates, as the source answers it. */
    private Holder<Biome> noiseBiome(int x, int y, int z) {
        if (chunks == null) {
            return source.getNoiseBiome(x, y, z);
        }
        int cx = QuartPos.toSection(x);
        int cz = QuartPos.toSection(z);
        if (cx != chunkX || cz != chunkZ) {
            chunk = chunks.pregen$getBiomeChunk(cx, cz);
            chunkX = cx;
            chunkZ = cz;
        }
        // Without the chunk, the source answers from its own fallback.
        return chunk != null ? chunk.getNoiseBiome(x, y, z) : source.getNoiseBiome(x, y, z);
    }
}
