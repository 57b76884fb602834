// Stand-in for Minecraft's BlendedNoise: only what the mod calls.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Minecraft's base 3-D terrain noise. The stand-in's terrain does not use it; the mod only asks
 * whether a function is one.
 */
public final class BlendedNoise implements DensityFunction.SimpleFunction {
    private final NormalNoise noise;

    public BlendedNoise(NormalNoise noise) {
        this.noise = noise;
    }

    @Override
    public double compute(FunctionContext context) {
        return noise.getValue(context.blockX(), context.blockY(), context.blockZ());
    }

    @Override
    public double minValue() {
        return -noise.maxValue();
    }

    @Override
    public double maxValue() {
        return noise.maxValue();
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        // Throws here; Minecraft's returns the codec that BlendedNoise is saved with.
        throw new UnsupportedOperationException("The stand-in's density functions are not encodable");
    }
}
