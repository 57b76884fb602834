// Stand-in for Minecraft's PalettedContainer: only what the mod calls.
package net.minecraft.world.level.chunk;

import com.example.pregen.terrain.BlockBits;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import net.minecraft.core.IdMap;
import net.minecraft.util.BitStorage;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.util.ZeroBitStorage;

/**
 * A 16x16x16 (block states) or 4x4x4 (biomes) cube of values, stored as palette ids packed in a
 * bit storage. The palette starts single-valued and grows into wider storage as values are added.
 */
public class PalettedContainer<T> {
    private final IdMap<T> registry;
    private final Strategy strategy;
    private volatile Data<T> data;

    public PalettedContainer(IdMap<T> registry, T value, Strategy strategy) {
        this.registry = registry;
        this.strategy = strategy;
        this.data = new Data<>(new ZeroBitStorage(strategy.size()), new SingleValuePalette<>(value));
    }

    private PalettedContainer(IdMap<T> registry, Strategy strategy, Data<T> data) {
        this.registry = registry;
        this.strategy = strategy;
        this.data = data;
    }

    public T get(int x, int y, int z) {
        return get(strategy.getIndex(x, y, z));
    }

    private T get(int index) {
        Data<T> current = data;
        return current.palette().valueFor(current.storage().get(index));
    }

    /**
     * Calls are serialized on the container's monitor here; Minecraft's container does not wait
     * but checks a threading detector, which throws when two threads use it at once.
     */
    public synchronized T getAndSet(int x, int y, int z, T value) {
        return getAndSetUnchecked(x, y, z, value);
    }

    public T getAndSetUnchecked(int x, int y, int z, T value) {
        int index = strategy.getIndex(x, y, z);
        int id = data.palette().idFor(value);
        if (id < 0) {
            // Minecraft's palettes start the resize themselves from inside idFor through a resize
            // handler; this stub grows when idFor returns -1 and then asks the new palette again.
            grow();
            id = data.palette().idFor(value);
        }
        Data<T> current = data;
        return current.palette().valueFor(current.storage().getAndSet(index, id));
    }

    /** Moves every value into a palette with one more bit. */
    private void grow() {
        Data<T> old = data;
        Data<T> grown = strategy.createData(registry, old.storage().getBits() + 1);
        grown.copyFrom(old.palette(), old.storage());
        data = grown;
    }

    public boolean maybeHas(Predicate<T> test) {
        return data.palette().maybeHas(test);
    }

    /** How many cells hold a value passing the test. */
    public int count(Predicate<T> test) {
        Data<T> current = data;
        int count = 0;
        for (int i = 0; i < current.storage().getSize(); i++) {
            if (test.test(current.palette().valueFor(current.storage().get(i)))) {
                count++;
            }
        }
        return count;
    }

    public PalettedContainer<T> copy() {
        Data<T> current = data;
        return new PalettedContainer<>(registry, strategy,
            new Data<>(current.storage().copy(), current.palette().copy()));
    }

    /**
     * Saved as {@code {palette: [values], data: long[]}}; {@code data} is left out when the palette
     * has one value. The ids are packed with the bits the palette size needs (at least 4 for block
     * states).
     */
    public static <T> Codec<PalettedContainer<T>> codecRW(IdMap<T> registry, Codec<T> codec, Strategy strategy, T value) {
        return new Codec<>() {
            @Override
            public <O> DataResult<O> encodeStart(DynamicOps<O> ops, PalettedContainer<T> container) {
                List<T> values = new ArrayList<>();
                int[] ids = new int[strategy.size()];
                Data<T> current = container.data;
                for (int i = 0; i < strategy.size(); i++) {
                    T cell = current.palette().valueFor(current.storage().get(i));
                    int id = values.indexOf(cell);
                    if (id < 0) {
                        id = values.size();
                        values.add(cell);
                    }
                    ids[i] = id;
                }
                List<O> palette = new ArrayList<>(values.size());
                for (T entry : values) {
                    O encoded = codec.encodeStart(ops, entry).result().orElse(null);
                    if (encoded == null) {
                        return DataResult.error(() -> "Could not encode palette entry " + entry);
                    }
                    palette.add(encoded);
                }
                Map<O, O> map = new LinkedHashMap<>();
                map.put(ops.createString("palette"), ops.createList(palette.stream()));
                if (values.size() > 1) {
                    SimpleBitStorage packed = new SimpleBitStorage(strategy.serializedBits(values.size()), strategy.size());
                    for (int i = 0; i < strategy.size(); i++) {
                        packed.set(i, ids[i]);
                    }
                    map.put(ops.createString("data"), ops.createLongList(LongStream.of(packed.getRaw())));
                }
                return DataResult.success(ops.createMap(map));
            }

            @Override
            public <O> DataResult<PalettedContainer<T>> parse(DynamicOps<O> ops, O input) {
                List<O> palette = ops.get(input, "palette").result()
                    .flatMap(list -> ops.getStream(list).result()).map(Stream::toList).orElse(List.of());
                if (palette.isEmpty()) {
                    return DataResult.error(() -> "No palette in " + input);
                }
                List<T> values = new ArrayList<>(palette.size());
                for (O entry : palette) {
                    T decoded = codec.parse(ops, entry).result().orElse(null);
                    if (decoded == null) {
                        return DataResult.error(() -> "Could not decode palette entry " + entry);
                    }
                    values.add(decoded);
                }
                PalettedContainer<T> container = new PalettedContainer<>(registry, values.get(0), strategy);
                if (values.size() > 1) {
                    long[] data = ops.get(input, "data").result()
                        .flatMap(list -> ops.getLongStream(list).result()).map(LongStream::toArray).orElse(new long[0]);
                    SimpleBitStorage storage;
                    try {
                        storage = new SimpleBitStorage(strategy.serializedBits(values.size()), strategy.size(), data);
                    } catch (IllegalArgumentException wrongLength) {
                        return DataResult.error(wrongLength::getMessage);
                    }
                    int side = strategy.side();
                    for (int i = 0; i < strategy.size(); i++) {
                        int id = storage.get(i);
                        if (id >= values.size()) {
                            return DataResult.error(() -> "Palette id " + id + " out of range");
                        }
                        container.getAndSetUnchecked(i % side, i / (side * side), i / side % side, values.get(id));
                    }
                }
                return DataResult.success(container);
            }
        };
    }

    /**
     * The container's storage and palette. Made to implement {@link BlockBits.Data} by the mod's
     * PalettedDataMixin; the stand-in declares it itself.
     */
    record Data<T>(BitStorage storage, Palette<T> palette) implements BlockBits.Data {
        /** Stores every value of the old storage under this palette's ids. */
        void copyFrom(Palette<T> oldPalette, BitStorage oldStorage) {
            for (int i = 0; i < oldStorage.getSize(); i++) {
                storage.set(i, palette.idFor(oldPalette.valueFor(oldStorage.get(i))));
            }
        }

        @Override
        public BitStorage pregen$storage() {
            return storage;
        }

        @Override
        public Palette<?> pregen$palette() {
            return palette;
        }
    }

    /** The cube's size and which palette each width uses. */
    public enum Strategy {
        /** 16^3 block states: 4 bits at least, linear up to 8 bits, the registry's ids beyond. */
        SECTION_STATES(4, 4, 8),
        /** 4^3 biomes: linear up to 3 bits, the registry's ids beyond. */
        SECTION_BIOMES(2, 1, 3);

        private final int sizeBits;
        private final int minLinearBits;
        private final int maxLinearBits;

        Strategy(int sizeBits, int minLinearBits, int maxLinearBits) {
            this.sizeBits = sizeBits;
            this.minLinearBits = minLinearBits;
            this.maxLinearBits = maxLinearBits;
        }

        int side() {
            return 1 << sizeBits;
        }

        public int size() {
            return 1 << (sizeBits * 3);
        }

        /** y, then z, then x: index {@code (y << 8) | (z << 4) | x} for block states. */
        public int getIndex(int x, int y, int z) {
            return (y << sizeBits | z) << sizeBits | x;
        }

        <T> Data<T> createData(IdMap<T> registry, int bits) {
            if (bits == 0) {
                return new Data<>(new ZeroBitStorage(size()), new SingleValuePalette<>(null));
            }
            // For block states Minecraft switches to a HashMapPalette from 5 to 8 bits, while this
            // stub keeps a LinearPalette up to 8 bits, found by linear search.
            if (bits <= maxLinearBits) {
                int width = Math.max(bits, minLinearBits);
                return new Data<>(new SimpleBitStorage(width, size()), new LinearPalette<>(width));
            }
            return new Data<>(new SimpleBitStorage(Mth.ceillog2(registry.size()), size()), new GlobalPalette<>(registry));
        }

        int serializedBits(int paletteSize) {
            return Math.max(Mth.ceillog2(paletteSize), minLinearBits);
        }
    }
}
