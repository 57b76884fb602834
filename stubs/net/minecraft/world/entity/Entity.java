// Stand-in for Minecraft's Entity: only what the mod and the stand-ins call.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;

/** A mob or object in a level. The stand-in has no behaviour for entities; it keeps their saved data. */
public class Entity {
    private final CompoundTag saved;

    public Entity(CompoundTag saved) {
        this.saved = saved;
    }

}
