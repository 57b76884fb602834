package com.example.pregen.terrain;

import com.example.pregen.mixin.FlatCacheAccessor;
import com.example.pregen.mixin.ShiftedNoiseAccessor;

import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Caches a density function that does not vary along Y at the 4x4 grid of block corners in a 16x16 area, computing it
 * once per column there. Any other position evaluates the delegate directly, as does any function that is not
 * recognized as column-constant (see {@link #wrapIfColumnConstant}).
 */
public final class ColumnCachedDensity implements DensityFunction {
	// Class of a shiftedNoise2d function, the only kind this may wrap.
	private static final Class<?> SHIFTED_NOISE =
			DensityFunctions.shiftedNoise2d(DensityFunctions.zero(), DensityFunctions.zero(), 1,
					Holder.direct(new NormalNoise.NoiseParameters(0, 1.0, new double[0]))).getClass();
	// Class of a constant density function, accepted as the Y shift.
	private static final Class<?> CONSTANT = DensityFunctions.constant(1).getClass();

	private final DensityFunction delegate;
	private final int minBlockX;
	private final int minBlockZ;
	/**
	 * Sixteen corners, with dx and dz each one of 0, 4, 8 or 12.
	 */
	private final double[] values = new double[16];
	/** One bit per cached corner; the index is {@code dx | dz >> 2}. */
	private int filled;

	private ColumnCachedDensity(DensityFunction delegate, int minBlockX, int minBlockZ) {
		this.delegate = delegate;
		this.minBlockX = minBlockX;
		this.minBlockZ = minBlockZ;
	}

	/**
	 * Wraps {@code f} only when it is a shifted noise with zero Y scale, a constant Y shift and flat-cached X and Z
	 * shifts. Anything else is returned unchanged.
	 */
	public static DensityFunction wrapIfColumnConstant(DensityFunction f, int minBlockX, int minBlockZ) {
		// Matched by exact class, so any other class, subclasses included, is returned unwrapped.
		if (f.getClass() != SHIFTED_NOISE) {
			return f;
		}
		ShiftedNoiseAccessor noise = (ShiftedNoiseAccessor) (Object) f;
		// With Y scale zero, a constant Y shift and X and Z shifts fixed per column, the value
		// depends only on X and Z.
		if (noise.pregen$getYScale() == 0.0
				&& noise.pregen$getShiftY().getClass() == CONSTANT
				&& isFlatCache(noise.pregen$getShiftX())
				&& isFlatCache(noise.pregen$getShiftZ())) {
			return new ColumnCachedDensity(f, minBlockX, minBlockZ);
		}
		return f;
	}

	private static boolean isFlatCache(DensityFunction f) {
		// Flat caches are recognized by their accessor interface.
		return f instanceof FlatCacheAccessor;
	}

	@Override
	public double compute(FunctionContext context) {
		int dx = context.blockX() - minBlockX;
		int dz = context.blockZ() - minBlockZ;
		// True only when dx and dz are each 0, 4, 8 or 12. Negative values and values past 15 go
		// to the delegate.
		if ((dx & ~12) == 0 && (dz & ~12) == 0) {
			// For example, dx 8 and dz 12 give 8 | 3 = 11, so each of the 16 corners gets its own
			// index.
			int index = (dx | (dz >> 2));
			int bit = 1 << index;
			// Y is not part of the key, so any height at a filled corner returns the first value
			// computed there.
			if ((filled & bit) != 0) {
				return values[index];
			}
			double value = delegate.compute(context);
			values[index] = value;
			filled |= bit;
			return value;
		}
		return delegate.compute(context);
	}

	@Override
	public void fillArray(double[] values, ContextProvider provider) {
		// Each point goes through compute, so filled corners come from the cache.
		provider.fillAllDirectly(values, this);
	}

	@Override
	public DensityFunction mapAll(Visitor visitor) {
		// The visitor is applied to this wrapper only, not to the delegate.
		return visitor.apply(this);
	}

	@Override
	public double minValue() {
		return delegate.minValue();
	}


	@Override
	public double maxValue() {
		return delegate.maxValue();
	}

	@Override
	public KeyDispatchDataCodec<? extends DensityFunction> codec() {
		// Encodes as the delegate's codec.
		return delegate.codec();
	}
}
