/*
 * Classifies density functions and memoises visitor results. bypassesLookup is true only for
 * functions whose class is under net.minecraft, excluding the flat-cache marker class and
 * shifted-noise accessors. known and remember use a per-Memo table keyed by object identity, so
 * they only take effect when the visitor is a Memo, and Memo forwards every call to the visitor it
 * wraps.
 */
package com.example.pregen.terrain;

import com.example.pregen.mixin.ShiftedNoiseAccessor;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

public final class NoiseChunkWrap {

    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.noiseChunkWrap", "true"));

    /**
     * Class of a flatCache wrapper, taken from a throwaway instance so roots can be compared
     * against it by class identity.
     */
    private static final Class<?> MARKER = DensityFunctions.flatCache(DensityFunctions.zero()).getClass();

    private NoiseChunkWrap() {}

    public static boolean bypassesLookup(DensityFunction root) {
        return root.getClass() != MARKER
                && !(root instanceof ShiftedNoiseAccessor)
                && root.getClass().getName().startsWith("net.minecraft.");
    }

    public static Object known(DensityFunction.Visitor visitor, Object root) {
        return visitor instanceof Memo memo ? memo.results.get(root) : null;
    }

    public static void remember(DensityFunction.Visitor visitor, Object root, Object wrapped) {
        if (visitor instanceof Memo memo) memo.results.put(root, wrapped);
    }

    public static final class Memo implements DensityFunction.Visitor {
        private final DensityFunction.Visitor wrap;

        /**
         * Identity keys: two equal but distinct density functions get separate entries.
         */
        private final Map<Object, Object> results = new IdentityHashMap<>();

        public Memo(DensityFunction.Visitor wrap) {
            this.wrap = wrap;
        }

        @Override
        public DensityFunction apply(DensityFunction density) {
            return wrap.apply(density);
        }

        @Override
        public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder noise) {
            return wrap.visitNoise(noise);
        }
    }
}
