// Stand-in for Minecraft's IdMapper: only what the stand-ins call.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Numbers values in the order they are added; values are compared by identity. */
public class IdMapper<T> implements IdMap<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public synchronized void add(T value) {
        ids.put(value, values.size());
        values.add(value);
    }

    @Override
    public synchronized int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public synchronized T byId(int id) {
        return id >= 0 && id < values.size() ? values.get(id) : null;
    }

    @Override
    public synchronized int size() {
        return values.size();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        // A copy, so later adds are not seen, where Minecraft's iterator reads the live list.
        return List.copyOf(values).iterator();
    }
}
