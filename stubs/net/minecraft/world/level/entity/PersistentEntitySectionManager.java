// Stand-in for Minecraft's PersistentEntitySectionManager: only what the mod calls.
package net.minecraft.world.level.entity;

import com.example.pregen.mixin.PersistentEntitySectionManagerAccessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A level's entities and the storage they are saved to. Implements the mod's accessor itself, as
 * the mixin would make it.
 */
public class PersistentEntitySectionManager<T> implements AutoCloseable, PersistentEntitySectionManagerAccessor {
    private final EntityPersistentStorage<T> permanentStorage;
    private final List<T> entities = new ArrayList<>();

    public PersistentEntitySectionManager(Class<T> type, LevelCallback<T> callbacks, EntityPersistentStorage<T> storage) {
        this.permanentStorage = storage;
    }

    /** Entities generation made, now in the level. */
    public synchronized void addWorldGenChunkEntities(Stream<T> added) {
        added.forEach(entities::add);
    }

    public void saveAll() {
        // Minecraft's saveAll first stores the entities of every loaded chunk, and its close calls
        // saveAll before closing the storage. Here both only reach the storage.
        permanentStorage.flush(true);
    }

    @Override
    public void close() throws IOException {
        permanentStorage.close();
    }

    @Override
    public EntityPersistentStorage<?> pregen$getPermanentStorage() {
        return permanentStorage;
    }
}
