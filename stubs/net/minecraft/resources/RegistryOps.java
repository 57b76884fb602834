// Stand-in for Minecraft's RegistryOps: only what the mod calls.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;

/** Serialized values of another form, with the registries at hand for codecs that name entries. */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        this.delegate = delegate;
        // The registries are held but never read here; Minecraft's ops hand them to codecs asking
        // for registry entries or holders.
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate, registries);
    }

    @Override
    public T empty() {
        return delegate.empty();
    }

    @Override
    public T createString(String value) {
        return delegate.createString(value);
    }

    @Override
    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    @Override
    public T createList(Stream<T> values) {
        return delegate.createList(values);
    }

    @Override
    public DataResult<Stream<T>> getStream(T input) {
        return delegate.getStream(input);
    }

    @Override
    public T createLongList(LongStream values) {
        return delegate.createLongList(values);
    }

    @Override
    public DataResult<LongStream> getLongStream(T input) {
        return delegate.getLongStream(input);
    }

    @Override
    public T createMap(Map<T, T> entries) {
        return delegate.createMap(entries);
    }

    @Override
    public DataResult<T> get(T input, String key) {
        return delegate.get(input, key);
    }
}
