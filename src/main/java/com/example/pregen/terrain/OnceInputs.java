/*
 * Rewrites a noise router so that a range choice's input is wrapped in cacheOnce when the same
 * input is read again inside one of its branches, letting that value be reused. Results are
 * memoised per router instance in a copy-on-write array of weak references: of scans it without
 * locking, and add, under the class lock, scans again, drops entries whose router was collected
 * and appends the new one.
 */
package com.example.pregen.terrain;

import com.example.pregen.mixin.RangeChoiceAccessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

public final class OnceInputs {

    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.onceInputs", "true"));

    /**
     * Running total of inputs wrapped, summed over all routers marked.
     */
    public static final LongAdder MARKED = new LongAdder();

    /**
     * A null marked means no change was needed or marking failed; it is stored anyway so that
     * router is not analysed again.
     */
    private record Known(WeakReference<NoiseRouter> source, NoiseRouter marked) {}

    private static volatile Known[] known = new Known[0];

    private OnceInputs() {}

    public static NoiseRouter of(NoiseRouter noises) {
        for (Known entry: known) {
            if (entry.source.get() == noises) return entry.marked == null ? noises : entry.marked;
        }
        return add(noises);
    }

    private static synchronized NoiseRouter add(NoiseRouter noises) {
        List<Known> live = new ArrayList<>();
        for (Known entry: known) {
            NoiseRouter source = entry.source.get();
            if (source == noises) return entry.marked == null ? noises : entry.marked;
            if (source != null) live.add(entry);
        }
        // Any failure while marking leaves marked null, so the router is returned unchanged.
        NoiseRouter marked = null;
        try {
            marked = mark(noises);
        } catch (RuntimeException | LinkageError ignored) {

        }
        live.add(new Known(new WeakReference<>(noises), marked));
        known = live.toArray(new Known[0]);
        return marked == null ? noises : marked;
    }

    private static NoiseRouter mark(NoiseRouter noises) {
        List<DensityFunction> inputs = new ArrayList<>();
        // Candidates come only from range choices inside finalDensity: the input must not already
        // be a cache marker, must be new to the list, must be worth caching and must occur, equal,
        // in either branch.
        noises.finalDensity().mapAll(node -> {
            if (node instanceof RangeChoiceAccessor choice) {
                DensityFunction in = choice.pregen$getInput();
                if (!cached(in) && !inputs.contains(in) && worthCaching(in)
                        && (reads(choice.pregen$getWhenInRange(), in)
                        || reads(choice.pregen$getWhenOutOfRange(), in))) {
                    inputs.add(in);
                }
            }
            return node;
        });
        if (inputs.isEmpty()) return null;

        Map<DensityFunction, DensityFunction> mapped = new HashMap<>();
        // The replacement runs over every function of the router, and computeIfAbsent makes equal
        // nodes share one cacheOnce wrapper.
        NoiseRouter result = noises.mapAll(node -> mapped.computeIfAbsent(node,
                n -> inputs.contains(n) ? DensityFunctions.cacheOnce(n) : n));
        MARKED.add(inputs.size());
        return result;
    }

    private static boolean cached(DensityFunction input) {
        DensityFunction current = input;
        while (current instanceof DensityFunctions.HolderHolder holder) current = holder.function().value();
        return current instanceof DensityFunctions.MarkerOrMarked;
    }

    private static boolean reads(DensityFunction branch, DensityFunction input) {
        boolean[] found = {false};
        branch.mapAll(node -> {
            if (!found[0] && node.getClass() == input.getClass() && node.equals(input)) found[0] = true;
            return node;
        });
        return found[0];
    }

    private static boolean worthCaching(DensityFunction input) {
        boolean[] own = {true};
        boolean[] noise = {false};
        input.mapAll(new DensityFunction.Visitor() {
            @Override
            public DensityFunction apply(DensityFunction node) {
                if (!node.getClass().getName().startsWith("net.minecraft.")) own[0] = false;
                if (node instanceof BlendedNoise) noise[0] = true;
                return node;
            }

            @Override
            public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder holder) {
                noise[0] = true;
                return holder;
            }
        });
        // Worth caching only when every node has a net.minecraft class and at least one reads
        // noise, either a BlendedNoise node or a noise holder.
        return own[0] && noise[0];
    }
}
