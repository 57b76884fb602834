// Stand-in for Minecraft's EntityType: only what the mod calls.
package net.minecraft.world.entity;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

/** A kind of entity. */
public final class EntityType<T extends Entity> {

    private EntityType() {}

    /** Makes the entities of saved entity tags, in order; tags that are not compounds are skipped. */
    public static Stream<Entity> loadEntitiesRecursive(List<? extends Tag> tags, Level level) {
        // This makes one plain Entity per compound, unlike Minecraft's, which resolves each type
        // and loads passengers.
        return tags.stream()
                .filter(tag -> tag instanceof CompoundTag)
                .map(tag -> new Entity((CompoundTag) tag));
    }
}
