// Stand-in for Minecraft's Registry: only what the mod and the stand-ins call.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Values registered under names, numbered in registration order. */
public interface Registry<T> extends IdMap<T> {

    ResourceKey<? extends Registry<T>> key();

    /** The value registered under the name, or null. */
    T get(ResourceLocation name);

    default Optional<T> getOptional(ResourceLocation name) {
        return Optional.ofNullable(name == null ? null : get(name));
    }

    /** The name of a registered value, or null. */
    ResourceLocation getKey(T value);

    Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key);

    /** The registered holders, numbered as their values. */
    IdMap<Holder<T>> asHolderIdMap();
}
