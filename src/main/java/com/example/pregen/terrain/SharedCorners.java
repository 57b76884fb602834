/*
 * Shares computed noise arrays between callers filling the same section column of one RandomState.
 * open registers a store only when enabled and every function of the router has a net.minecraft
 * class; of returns it or null, and close drops it. fill either copies the stored array for its
 * bit into the buffer or runs the computation and publishes a copy; each column counts down its
 * readers on the last bit and is removed at zero.
 */
package com.example.pregen.terrain;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

public final class SharedCorners {

    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.sharedCorners", "true"));

    public static final LongAdder COPIED = new LongAdder();

    private static final Map<RandomState, SharedCorners> OPEN = new ConcurrentHashMap<>();

    private static final class Column {
        /**
         * One slot per bit; a column is used only when its slot count equals the caller's bits.
         */
        final AtomicReferenceArray<double[]> values;
        /**
         * Initialised from the readers value of whichever caller creates the column.
         */
        final AtomicInteger readers;

        Column(int size, int readers) {
            this.values = new AtomicReferenceArray<>(size);
            this.readers = new AtomicInteger(readers);
        }
    }

    private final ConcurrentHashMap<Long, Column> columns = new ConcurrentHashMap<>();

    private SharedCorners() {}

    public static void open(RandomState random) {
        if (enabled && minecraftsOwn(random.router())) OPEN.put(random, new SharedCorners());
    }

    static boolean minecraftsOwn(NoiseRouter router) {
        boolean[] own = {true};
        DensityFunction.Visitor check = new DensityFunction.Visitor() {
            @Override
            public DensityFunction apply(DensityFunction density) {
                if (!density.getClass().getName().startsWith("net.minecraft.")) own[0] = false;
                return density;
            }

            @Override
            public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder noise) {
                return noise;
            }
        };
        router.mapAll(check);
        return own[0];
    }

    public static void close(RandomState random) {
        OPEN.remove(random);
    }

    public static SharedCorners of(RandomState random) {
        return OPEN.get(random);
    }

    public void fill(int sectionX, int sectionZ, int bit, int bits, int readers, double[] buffer, int size, Runnable run) {
        long key = (long) sectionX << 32 | sectionZ & 0xFFFF_FFFFL;
        Column column = columns.get(key);
        double[] value = column != null && column.values.length() == bits ? column.values.get(bit) : null;
        // A stored array is used only when it holds at least size entries and fits in the buffer;
        // buffer entries past it are set to NaN.
        if (value != null && value.length >= size && value.length <= buffer.length) {
            System.arraycopy(value, 0, buffer, 0, value.length);

            if (value.length < buffer.length) Arrays.fill(buffer, value.length, buffer.length, Double.NaN);
            COPIED.increment();
        } else {
            run.run();
            if (column == null) column = columns.computeIfAbsent(key, k -> new Column(bits, readers));
            if (column.values.length() == bits) {
                double[] copy = Arrays.copyOf(buffer, size);
                double[] current;
                do {
                    current = column.values.get(bit);
                } while ((current == null || current.length < size) && !column.values.compareAndSet(bit, current, copy));
            }
        }
        // remove(key, column) drops the mapping only if it still refers to this column.
        if (bit == bits - 1 && column.readers.decrementAndGet() == 0) columns.remove(key, column);
    }
}
