// Stand-in for DataFixerUpper's DynamicOps: only what the stand-in codecs use.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** Builds and reads values of one serialized form (NBT tags, JSON elements). */
public interface DynamicOps<T> {

    T empty();

    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createList(Stream<T> values);

    DataResult<Stream<T>> getStream(T input);

    T createLongList(LongStream values);

    DataResult<LongStream> getLongStream(T input);

    /** A map whose keys are strings made with {@link #createString}. */
    T createMap(Map<T, T> entries);

    /** The value under {@code key} of a map. */
    DataResult<T> get(T input, String key);
}
