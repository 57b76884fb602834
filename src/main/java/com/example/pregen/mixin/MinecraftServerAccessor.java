/*
 * Exposes the server's main executor, its world storage access and its map of loaded levels by
 * dimension key. The map returned is the server's own field, so an entry put into it is seen
 * wherever the server walks its levels.
 */
package com.example.pregen.mixin;

import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** What a separate world needs from the server to be built and registered beside the others. */
@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {
    @Accessor("executor")
    Executor pregen$getExecutor();

    @Accessor("storageSource")
    LevelStorageSource.LevelStorageAccess pregen$getStorageSource();

    @Accessor("levels")
    Map<ResourceKey<Level>, ServerLevel> pregen$getLevels();
}
