/*
 * Makes the older generation and block entity NBT calls directly, for ChunkSteps' legacy path.
 * generate hands the generation step a function that returns each chunk it is given, already
 * wrapped as a success. Also opens a region file for callers.
 */
package com.example.pregen;

import com.mojang.datafixers.util.Either;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The generation calls of Minecraft before 1.20.5, made directly.
 */
final class LegacyCalls {
    /**
     * One shared function, since it keeps no state: the chunk is put in Either.left, the success
     * side, inside an already completed future.
     */
    private static final Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>>
            FULL_CHUNK = chunk -> CompletableFuture.completedFuture(Either.left(chunk));

    private LegacyCalls() {}

    static CompletableFuture<Object> generate(
            ChunkStatus status,
            Executor executor,
            ServerLevel level,
            ChunkGenerator generator,
            StructureTemplateManager templates,
            ThreadedLevelLightEngine light,
            List<ChunkAccess> cache) {
        // Every argument the step needs is passed on each call; FULL_CHUNK is always the chunk
        // function.
        return status.generate(executor, level, generator, templates, light, FULL_CHUNK, cache);
    }

    static net.minecraft.nbt.CompoundTag blockEntityNbt(
            net.minecraft.world.level.chunk.ProtoChunk chunk, net.minecraft.core.BlockPos pos) {
        return chunk.getBlockEntityNbtForSaving(pos);
    }

    /**
     * The returned RegionFile is AutoCloseable, so the caller owns it and must close it; the last
     * argument is always false.
     */
    static net.minecraft.world.level.chunk.storage.RegionFile openRegionFile(
            java.nio.file.Path file, java.nio.file.Path folder) throws java.io.IOException {
        return new net.minecraft.world.level.chunk.storage.RegionFile(file, folder, false);
    }
}
