// Stand-in for DataFixerUpper's Codec: only what the mod calls.
package com.mojang.serialization;

/** Turns values of {@code A} into a serialized form and back. */
public interface Codec<A> {

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
