/*
 * Exposes the private permanent entity storage held by a persistent entity section manager; the
 * wildcard type leaves the entity type open.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PersistentEntitySectionManager.class)
public interface PersistentEntitySectionManagerAccessor {
    @Accessor("permanentStorage")
    EntityPersistentStorage<?> pregen$getPermanentStorage();
}
