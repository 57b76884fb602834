// Stand-in for Minecraft's RandomState: only what the mod and the stand-ins call.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * A generator's noises made from the world seed. A level has one; the mod keys per-level tables
 * by its identity.
 */
public final class RandomState {
    /** The terrain noise: wavelengths of 128 and 64 blocks. */
    private static final NormalNoise.NoiseParameters TERRAIN = new NormalNoise.NoiseParameters(-7, 1.0, 0.5);

    private final NoiseRouter router;
    private final Climate.Sampler sampler = new Climate.Sampler();

    private RandomState(NoiseRouter router) {
        this.router = router;
    }

    /** Makes every noise of the router from the seed, as Minecraft does when a level loads. */
    public static RandomState create(NoiseGeneratorSettings settings, long seed) {
        // Ignores the settings and always builds this one terrain noise; Minecraft's builds the
        // settings' own router, seeding each noise from its key rather than from one shared
        // sequence.
        NoiseRouter unmade = new NoiseRouter(DensityFunctions.shiftedNoise2d(
                DensityFunctions.zero(), DensityFunctions.zero(), 1.0, Holder.direct(TERRAIN)));
        RandomSource random = RandomSource.create(seed);
        return new RandomState(unmade.mapAll(new DensityFunction.Visitor() {
            @Override
            public DensityFunction apply(DensityFunction function) {
                return function;
            }

            @Override
            public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder noise) {
                return new DensityFunction.NoiseHolder(noise.noiseData(),
                        NormalNoise.create(random, noise.noiseData().value()));
            }
        }));
    }

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
