// Stand-in for Minecraft's EntityPersistentStorage: only what the mod calls.
package net.minecraft.world.level.entity;

import java.io.IOException;

/** Where a level's entities are saved. */
public interface EntityPersistentStorage<T> extends AutoCloseable {
    /** Writes what is waiting; with {@code sync}, to disk before returning. */
    void flush(boolean sync);

    /**
     * Minecraft gives close a default body that does nothing, so a storage need not supply one.
     */
    @Override
    void close() throws IOException;
}
