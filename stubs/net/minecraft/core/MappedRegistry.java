// Stand-in for Minecraft's MappedRegistry: only what the stand-ins call.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry filled by {@link #register} once, at class initialization, and only read after. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final IdMapper<T> byId = new IdMapper<>();
    private final List<Holder<T>> holders = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byName = new HashMap<>();
    private final Map<T, ResourceLocation> names = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public synchronized Holder.Reference<T> register(ResourceKey<T> name, T value) {
        // Only duplicate names are refused, where Minecraft also refuses a null or repeated value
        // and any register after the registry is frozen.
        if (byName.containsKey(name.location())) {
            throw new IllegalStateException("Registered twice: " + name);
        }
        Holder.Reference<T> holder = new Holder.Reference<>(name);
        holder.bindValue(value);
        byName.put(name.location(), holder);
        names.put(value, name.location());
        byId.add(value);
        holders.add(holder);
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized T get(ResourceLocation name) {
        Holder.Reference<T> holder = byName.get(name);
        return holder == null ? null : holder.value();
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        return names.get(value);
    }

    @Override
    public synchronized Holder.Reference<T> getHolderOrThrow(ResourceKey<T> name) {
        Holder.Reference<T> holder = byName.get(name.location());
        if (holder == null) {
            throw new IllegalStateException("Missing key in " + key + ": " + name);
        }
        return holder;
    }

    @Override
    public IdMap<Holder<T>> asHolderIdMap() {
        return new IdMap<>() {
            @Override
            public int getId(Holder<T> holder) {
                return MappedRegistry.this.getId(holder.value());
            }

            @Override
            public Holder<T> byId(int id) {
                synchronized (MappedRegistry.this) {
                    return id >= 0 && id < holders.size() ? holders.get(id) : null;
                }
            }

            @Override
            public int size() {
                return MappedRegistry.this.size();
            }

            @Override
            public Iterator<Holder<T>> iterator() {
                synchronized (MappedRegistry.this) {
                    return List.copyOf(holders).iterator();
                }
            }
        };
    }

    @Override
    public int getId(T value) {
        return byId.getId(value);
    }

    @Override
    public T byId(int id) {
        return byId.byId(id);
    }

    @Override
    public int size() {
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
