// Stand-in for Minecraft's BiomeManager: only what the mod and the stand-ins call.
package net.minecraft.world.level.biome;

import com.example.pregen.mixin.BiomeManagerAccessor;
import com.google.common.hash.Hashing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/**
 * Gives the biome of a block from the biomes stored per quart cell: of the eight cells around the
 * block, the one nearest after each cell's seeded jitter wins. Ties keep the first in the order
 * x, then y, then z, low before high.
 */
public class BiomeManager implements BiomeManagerAccessor {
    private final NoiseBiomeSource noiseBiomeSource;
    private final long biomeZoomSeed;

    public BiomeManager(NoiseBiomeSource noiseBiomeSource, long biomeZoomSeed) {
        this.noiseBiomeSource = noiseBiomeSource;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    /** The zoom seed a level uses: the world seed hashed, so it reveals nothing of the seed. */
    public static long obfuscateSeed(long seed) {
        return Hashing.sha256().hashLong(seed).asLong();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Shifted by two so that a cell's center lies on its quart coordinate.
        int x = pos.getX() - 2;
        int y = pos.getY() - 2;
        int z = pos.getZ() - 2;
        int cellX = x >> 2;
        int cellY = y >> 2;
        int cellZ = z >> 2;
        double dx = (x & 3) / 4.0;
        double dy = (y & 3) / 4.0;
        double dz = (z & 3) / 4.0;
        int nearest = 0;
        double best = Double.POSITIVE_INFINITY;
        // Bit 4 picks the high x cell, bit 2 the high y cell, bit 1 the high z cell.
        for (int i = 0; i < 8; i++) {
            boolean lowX = (i & 4) == 0;
            boolean lowY = (i & 2) == 0;
            boolean lowZ = (i & 1) == 0;
            double distance = getFiddledDistance(biomeZoomSeed,
                    lowX ? cellX : cellX + 1, lowY ? cellY : cellY + 1, lowZ ? cellZ : cellZ + 1,
                    lowX ? dx : dx - 1, lowY ? dy : dy - 1, lowZ ? dz : dz - 1);
            if (best > distance) {
                nearest = i;
                best = distance;
            }
        }
        return noiseBiomeSource.getNoiseBiome(
                (nearest & 4) == 0 ? cellX : cellX + 1,
                (nearest & 2) == 0 ? cellY : cellY + 1,
                (nearest & 1) == 0 ? cellZ : cellZ + 1);
    }

    /** Squared distance from the block to a cell corner moved by up to 0.45 along each axis. */
    private static double getFiddledDistance(long seed, int cellX, int cellY, int cellZ, double dx, double dy, double dz) {
        // This hash differs from Minecraft's, which chains its linear congruential step over the
        // coordinates and seed and takes each jitter from other bits, so the same seed picks other
        // cells than the game does; each jitter still stays within 0.45.
        long hash = seed;
        hash = hash * 6364136223846793005L + cellX;
        hash = hash * 6364136223846793005L + cellY;
        hash = hash * 6364136223846793005L + cellZ;
        hash ^= hash >>> 29;
        hash *= 0xBF58476D1CE4E5B9L;
        hash ^= hash >>> 32;
        double jitterX = ((hash & 1023) / 1024.0 - 0.5) * 0.9;
        double jitterY = ((hash >>> 10 & 1023) / 1024.0 - 0.5) * 0.9;
        double jitterZ = ((hash >>> 20 & 1023) / 1024.0 - 0.5) * 0.9;
        return square(dx + jitterX) + square(dy + jitterY) + square(dz + jitterZ);
    }

    private static double square(double value) {
        return value * value;
    }

    @Override
    public NoiseBiomeSource pregen$getNoiseBiomeSource() {
        return noiseBiomeSource;
    }

    @Override
    public long pregen$getBiomeZoomSeed() {
        return biomeZoomSeed;
    }

    /** Gives the stored biome of a quart cell. */
    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    }
}
