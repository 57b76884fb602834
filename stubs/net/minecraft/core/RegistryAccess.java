// Stand-in for Minecraft's RegistryAccess: only what the mod and the stand-ins call.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** The registries of a server, found by their keys. */
public interface RegistryAccess extends HolderLookup.Provider {

    <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key);

    /** The registries held by a registry of registries. */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new Frozen() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
                Registry<?> found = registries.get(key.location());
                if (found == null) {
                    throw new IllegalStateException("Missing registry: " + key);
                }
                return (Registry<E>) found;
            }
        };
    }

    /** Registries that no longer change. */
    interface Frozen extends RegistryAccess {
    }
}
