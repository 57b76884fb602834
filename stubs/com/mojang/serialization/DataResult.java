// Stand-in for DataFixerUpper's DataResult: only what the mod and the stand-ins call.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Supplier;

/** The outcome of encoding or decoding: a value, or an error message. */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    /** The value, empty when this is an error. */
    public Optional<R> result() {
        return error == null ? Optional.of(value) : Optional.empty();
    }

    /** The error message, empty on success. */
    public Optional<String> error() {
        // Gives the message text, where DataFixerUpper's error() gives an error object holding it.
        return error == null ? Optional.empty() : Optional.of(error.get());
    }

    @Override
    public String toString() {
        return error == null ? "DataResult[" + value + "]" : "DataResult.Error[" + error.get() + "]";
    }
}
