/*
 * Lets an in-memory chunk grid answer two of the server chunk cache's lookups. At the head of
 * getChunk, a non-null chunk from the grid replaces the normal lookup entirely. For lighting, the
 * cache's own result is computed first and passed to the grid, which may return a different chunk.
 * A null from the grid leaves the vanilla result in place in both cases.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In-memory mode: serve generation workers and lighting the generated grid chunks directly.
 */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheMixin {

    @Shadow @Final ServerLevel level;

    @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;",
            at = @At("HEAD"), cancellable = true)
    private void pregen$serveGridChunk(int x, int z, ChunkStatus requiredStatus, boolean load,
                                        CallbackInfoReturnable<ChunkAccess> cir) {
        // The grid gets the level, position and requested status, so it can decline per level, per
        // position or per status; the load flag is not passed on.
        ChunkAccess grid = InMemoryChunkGrid.chunkForWorker(this.level, x, z, requiredStatus);
        if (grid != null) cir.setReturnValue(grid);
    }

    /**
     * Injected at RETURN so cir.getReturnValue() already holds the chunk the cache found itself,
     * which is handed to chunkForLighting.
     */
    @Inject(method = "getChunkForLighting", at = @At("RETURN"), cancellable = true)
    private void pregen$lightGridChunk(int cx, int cz, CallbackInfoReturnable<net.minecraft.world.level.chunk.LightChunk> cir) {
        net.minecraft.world.level.chunk.LightChunk grid =
                InMemoryChunkGrid.chunkForLighting(this.level, cx, cz, cir.getReturnValue());
        if (grid != null) cir.setReturnValue(grid);
    }

}
