// Stand-in for DataFixerUpper's Either: only what the mod and the stand-ins call.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/** One of two values: a left (the result) or a right (the failure). */
public abstract class Either<L, R> {

    private Either() {}

    public static <L, R> Either<L, R> left(L value) {
        return new Left<>(value);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Right<>(value);
    }

    public abstract Optional<L> left();

    public abstract Optional<R> right();

    /** Runs the action on the left value, if that is what is held. */
    public Either<L, R> ifLeft(Consumer<? super L> action) {
        // Called for a null left too: a task that finished with nothing is still a result.
        map(l -> { action.accept(l); return null; }, r -> null);
        return this;
    }

    /** Runs the action on the right value, if that is what is held. */
    public Either<L, R> ifRight(Consumer<? super R> action) {
        map(l -> null, r -> { action.accept(r); return null; });
        return this;
    }

    /** Applies the function matching the side that is held. */
    public abstract <T> T map(Function<? super L, ? extends T> ifLeft, Function<? super R, ? extends T> ifRight);

    /**
     * Left and Right do not override equals or hashCode, so two holding equal values are unequal,
     * where DataFixerUpper compares the held values.
     */
    private static final class Left<L, R> extends Either<L, R> {
        private final L value;

        Left(L value) {
            this.value = value;
        }

        @Override
        public Optional<L> left() {
            // Empty for a null value, where DataFixerUpper's Left uses Optional.of and throws.
            return Optional.ofNullable(value);
        }

        @Override
        public Optional<R> right() {
            return Optional.empty();
        }

        @Override
        public <T> T map(Function<? super L, ? extends T> ifLeft, Function<? super R, ? extends T> ifRight) {
            return ifLeft.apply(value);
        }
    }

    private static final class Right<L, R> extends Either<L, R> {
        private final R value;

        Right(R value) {
            this.value = value;
        }

        @Override
        public Optional<L> left() {
            return Optional.empty();
        }

        @Override
        public Optional<R> right() {
            return Optional.ofNullable(value);
        }

        @Override
        public <T> T map(Function<? super L, ? extends T> ifLeft, Function<? super R, ? extends T> ifRight) {
            return ifRight.apply(value);
        }
    }
}
