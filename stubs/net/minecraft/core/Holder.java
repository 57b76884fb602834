// Stand-in for Minecraft's Holder: only what the mod and the stand-ins call.
package net.minecraft.core;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;

/** A value, either registered under a key (a reference) or held directly. */
public interface Holder<T> {

    T value();

    boolean isBound();

    Kind kind();

    Optional<ResourceKey<T>> unwrapKey();

    /** Whether the holder's key passes the test; a direct holder has no key and never does. */
    default boolean is(Predicate<ResourceKey<T>> test) {
        return unwrapKey().filter(test).isPresent();
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    enum Kind {
        REFERENCE,
        DIRECT
    }

    record Direct<T>(T value) implements Holder<T> {

        @Override
        public boolean isBound() {
            return true;
        }

        @Override
        public Kind kind() {
            return Kind.DIRECT;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }
    }

    /** A registered value; unbound until the registry gives it its value. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        Reference(ResourceKey<T> key) {
            this.key = key;
        }

        public ResourceKey<T> key() {
            return key;
        }

        void bindValue(T value) {
            this.value = value;
        }

        @Override
        public T value() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value " + key);
            }
            return value;
        }

        @Override
        public boolean isBound() {
            return value != null;
        }

        @Override
        public Kind kind() {
            return Kind.REFERENCE;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
