// Stand-in for Minecraft's DensityFunctions: only what the mod and the stand-ins call.
package net.minecraft.world.level.levelgen;

import com.example.pregen.mixin.RangeChoiceAccessor;
import com.example.pregen.mixin.ShiftedNoiseAccessor;

import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * The kinds of density function the stand-in builds. They are made in code, never read from data
 * packs, so none of them has a codec.
 */
public final class DensityFunctions {

    private DensityFunctions() {}

    public static DensityFunction zero() {
        return Constant.ZERO;
    }

    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    /** Marks a function whose value a noise chunk keeps per column. */
    public static DensityFunction flatCache(DensityFunction function) {
        return new Marker(Marker.Type.FlatCache, function);
    }

    /** Marks a function a noise chunk computes once per position. */
    public static DensityFunction cacheOnce(DensityFunction function) {
        return new Marker(Marker.Type.CacheOnce, function);
    }

    /** A 2-D noise (its Y scale is zero) read at shifted positions. */
    public static DensityFunction shiftedNoise2d(DensityFunction shiftX, DensityFunction shiftZ, double xzScale,
                                                 Holder<NormalNoise.NoiseParameters> noise) {
        return new ShiftedNoise(shiftX, zero(), shiftZ, xzScale, 0.0, new DensityFunction.NoiseHolder(noise, null));
    }

    /**
     * Every codec() here ends in this call and throws UnsupportedOperationException, unlike
     * Minecraft, where each density function returns a codec that lets it be read from data packs
     * and written back.
     */
    private static KeyDispatchDataCodec<? extends DensityFunction> noCodec() {
        throw new UnsupportedOperationException("The stand-in's density functions are not encodable");
    }

    /** The structure influence, or a marker a noise chunk replaces with it. */
    public interface BeardifierOrMarker extends DensityFunction.SimpleFunction {
    }

    /** A marker, or what a noise chunk made of one. */
    public interface MarkerOrMarked extends DensityFunction {
        DensityFunction wrapped();
    }

    record Constant(double value) implements DensityFunction.SimpleFunction {
        static final Constant ZERO = new Constant(0.0);

        @Override
        public double compute(FunctionContext context) {
            return value;
        }

        @Override
        public double minValue() {
            return value;
        }

        @Override
        public double maxValue() {
            return value;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    record Marker(Type type, DensityFunction wrapped) implements MarkerOrMarked {

        enum Type {
            FlatCache,
            CacheOnce
        }

        @Override
        public double compute(FunctionContext context) {
            return wrapped.compute(context);
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            wrapped.fillArray(values, provider);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Marker(type, wrapped.mapAll(visitor)));
        }

        @Override
        public double minValue() {
            return wrapped.minValue();
        }

        @Override
        public double maxValue() {
            return wrapped.maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    /** A reference to a function registered elsewhere. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {

        @Override
        public double compute(FunctionContext context) {
            return function.value().compute(context);
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            function.value().fillArray(values, provider);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new HolderHolder(Holder.direct(function.value().mapAll(visitor))));
        }

        @Override
        public double minValue() {
            return function.value().minValue();
        }

        @Override
        public double maxValue() {
            return function.value().maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }
    }

    /** The noise at (x * xzScale + shiftX, y * yScale + shiftY, z * xzScale + shiftZ). */
    public record ShiftedNoise(DensityFunction shiftX, DensityFunction shiftY, DensityFunction shiftZ, double xzScale,
                               double yScale, DensityFunction.NoiseHolder noise)
            implements DensityFunction, ShiftedNoiseAccessor {

        @Override
        public double compute(FunctionContext context) {
            return noise.getValue(
                    context.blockX() * xzScale + shiftX.compute(context),
                    context.blockY() * yScale + shiftY.compute(context),
                    context.blockZ() * xzScale + shiftZ.compute(context));
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            provider.fillAllDirectly(values, this);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new ShiftedNoise(shiftX.mapAll(visitor), shiftY.mapAll(visitor), shiftZ.mapAll(visitor),
                    xzScale, yScale, visitor.visitNoise(noise)));
        }

        @Override
        public double minValue() {
            return -maxValue();
        }

        @Override
        public double maxValue() {
            return noise.noise() == null ? 2.0 : noise.noise().maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }

        @Override
        public double pregen$getYScale() {
            return yScale;
        }

        @Override
        public DensityFunction pregen$getShiftX() {
            return shiftX;
        }

        @Override
        public DensityFunction pregen$getShiftY() {
            return shiftY;
        }

        @Override
        public DensityFunction pregen$getShiftZ() {
            return shiftZ;
        }
    }

    /** {@code whenInRange} where the input lies in [min, max), {@code whenOutOfRange} elsewhere. */
    public record RangeChoice(DensityFunction input, double minInclusive, double maxExclusive,
                              DensityFunction whenInRange, DensityFunction whenOutOfRange)
            implements DensityFunction, RangeChoiceAccessor {

        @Override
        public double compute(FunctionContext context) {
            double value = input.compute(context);
            return value >= minInclusive && value < maxExclusive
                    ? whenInRange.compute(context) : whenOutOfRange.compute(context);
        }

        @Override
        public void fillArray(double[] values, ContextProvider provider) {
            provider.fillAllDirectly(values, this);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new RangeChoice(input.mapAll(visitor), minInclusive, maxExclusive,
                    whenInRange.mapAll(visitor), whenOutOfRange.mapAll(visitor)));
        }

        @Override
        public double minValue() {
            return Math.min(whenInRange.minValue(), whenOutOfRange.minValue());
        }

        @Override
        public double maxValue() {
            return Math.max(whenInRange.maxValue(), whenOutOfRange.maxValue());
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return noCodec();
        }

        @Override
        public DensityFunction pregen$getInput() {
            return input;
        }

        @Override
        public DensityFunction pregen$getWhenInRange() {
            return whenInRange;
        }

        @Override
        public DensityFunction pregen$getWhenOutOfRange() {
            return whenOutOfRange;
        }
    }
}
