// Stand-in for Minecraft's DensityFunction: only what the mod and the stand-ins call.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** A value computed at every block position; terrain generation is built from trees of them. */
public interface DensityFunction {

    double compute(FunctionContext context);

    /** Computes the function at every position the provider gives. */
    void fillArray(double[] values, ContextProvider provider);

    /** This function with the visitor applied to every node, children first. */
    DensityFunction mapAll(Visitor visitor);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    /** A function whose array fill and mapping need nothing of its own. */
    interface SimpleFunction extends DensityFunction {

        @Override
        default void fillArray(double[] values, ContextProvider provider) {
            provider.fillAllDirectly(values, this);
        }

        @Override
        default DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }
    }

    /**
     * Minecraft's FunctionContext also has getBlender, which by default returns the empty blender;
     * this stub's has no such method.
     */
    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    /** Gives the positions of an array fill. */
    interface ContextProvider {
        FunctionContext forIndex(int index);

        void fillAllDirectly(double[] values, DensityFunction function);
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);

        default NoiseHolder visitNoise(NoiseHolder noise) {
            return noise;
        }
    }

    /** A noise's parameters and, once a RandomState has made it, the noise itself. */
    record NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData, NormalNoise noise) {

        /** Zero until the noise is made. */
        public double getValue(double x, double y, double z) {
            return noise == null ? 0.0 : noise.getValue(x, y, z);
        }
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }
}
