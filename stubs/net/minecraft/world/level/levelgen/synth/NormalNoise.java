// Stand-in for Minecraft's NormalNoise: only what the mod and the stand-ins call.
package net.minecraft.world.level.levelgen.synth;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.util.RandomSource;

/**
 * A seeded noise in [-1, 1]: value noise (a random value per lattice point, blended smoothly
 * between them) summed over octaves. Octave i has frequency 2^(firstOctave + i) per block and
 * weight amplitudes[i]. Not Minecraft's noise, only as smooth.
 */
public final class NormalNoise {
    private final long[] seeds;
    private final double[] frequencies;
    private final double[] weights;

    private NormalNoise(long[] seeds, double[] frequencies, double[] weights) {
        this.seeds = seeds;
        this.frequencies = frequencies;
        this.weights = weights;
    }

    public static NormalNoise create(RandomSource random, NoiseParameters parameters) {
        int octaves = parameters.amplitudes().size();
        long[] seeds = new long[octaves];
        double[] frequencies = new double[octaves];
        double[] weights = new double[octaves];
        double total = 0.0;
        for (int i = 0; i < octaves; i++) {
            total += Math.abs(parameters.amplitudes().getDouble(i));
        }
        for (int i = 0; i < octaves; i++) {
            seeds[i] = random.nextLong();
            frequencies[i] = Math.pow(2.0, parameters.firstOctave() + i);
            weights[i] = total == 0.0 ? 0.0 : parameters.amplitudes().getDouble(i) / total;
        }
        return new NormalNoise(seeds, frequencies, weights);
    }

    public double getValue(double x, double y, double z) {
        double value = 0.0;
        for (int i = 0; i < seeds.length; i++) {
            if (weights[i] != 0.0) {
                value += weights[i] * octave(seeds[i], x * frequencies[i], y * frequencies[i], z * frequencies[i]);
            }
        }
        return value;
    }

    public double maxValue() {
        // Always 1 here: create scales the weights so their absolute values sum to 1, and each
        // octave's blend of lattice values stays in [-1, 1]. Minecraft's computes the bound from
        // its octaves and amplitudes, and it can be above 1.
        return 1.0;
    }

    private static double octave(long seed, double x, double y, double z) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        double fx = smooth(x - x0);
        double fy = smooth(y - y0);
        double fz = smooth(z - z0);
        double value = 0.0;
        for (int corner = 0; corner < 8; corner++) {
            int dx = corner & 1;
            int dy = corner >> 1 & 1;
            int dz = corner >> 2 & 1;
            double weight = (dx == 1 ? fx : 1 - fx) * (dy == 1 ? fy : 1 - fy) * (dz == 1 ? fz : 1 - fz);
            value += weight * lattice(seed, x0 + dx, y0 + dy, z0 + dz);
        }
        return value;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    /** A value in [-1, 1] for the lattice point, mixed from the seed and the coordinates. */
    private static double lattice(long seed, int x, int y, int z) {
        long hash = seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        hash = (hash ^ hash >>> 30) * 0xBF58476D1CE4E5B9L;
        hash = (hash ^ hash >>> 27) * 0x94D049BB133111EBL;
        hash ^= hash >>> 31;
        return (hash >>> 11) * 0x1.0p-52 - 1.0;
    }

    public record NoiseParameters(int firstOctave, DoubleList amplitudes) {

        public NoiseParameters(int firstOctave, double firstAmplitude, double... amplitudes) {
            this(firstOctave, withFirst(firstAmplitude, amplitudes));
        }

        private static DoubleList withFirst(double first, double[] rest) {
            DoubleArrayList all = new DoubleArrayList(rest.length + 1);
            all.add(first);
            all.addElements(1, rest);
            return all;
        }
    }
}
