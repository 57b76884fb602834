/*
 * Exposes the private parts of region file storage: the folder its files live in, the lookup that
 * opens or reuses a region file, and the linked cache of open region files keyed by a long.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RegionFileStorage.class)
public interface RegionFileStorageAccessor {
    @Accessor("folder")
    Path pregen$getFolder();

    /** Opens the region file through the storage's own cache. */
    @Invoker("getRegionFile")
    RegionFile pregen$getRegionFile(ChunkPos pos) throws IOException;

    @Accessor("regionCache")
    Long2ObjectLinkedOpenHashMap<RegionFile> pregen$getRegionCache();
}
