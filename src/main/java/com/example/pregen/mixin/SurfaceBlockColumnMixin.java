/*
 * Sends the block reads and writes of the surface system's anonymous block column through a
 * per-column SurfaceColumnCache. The cache is chosen on the first read or write and then kept for
 * the column's life. Writes to a ProtoChunk during terrain generation may take the FastBlockWrites
 * path and otherwise fall through to the chunk's own setBlockState. After either path, the cache
 * is told about the write and whether the position was empty before it. The floor of the deep
 * surface columns is looked up once per column and served from then on.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.FastBlockWrites;
import com.example.pregen.terrain.SurfaceColumnCache;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Routes the surface column's block reads and writes through a per-column cache. */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceSystem$1")
public abstract class SurfaceBlockColumnMixin implements DeepSurface.FloorColumn {

    /**
     * Null until the first getBlock or setBlock, then either a real cache or
     * SurfaceColumnCache.OFF, and never null again.
     */
    @Unique private SurfaceColumnCache pregen$column;

    @Unique private DeepSurface.Columns pregen$deep;

    /**
     * A separate flag is needed because a null pregen$deep is a valid answer; without it,
     * columnsOfThisStep would be asked again on every call when there are no deep columns.
     */
    @Unique private boolean pregen$deepAsked;

    /** Floor of the deep surface columns of this step, or {@link Integer#MIN_VALUE} if there are none. */
    @Override
    public int pregen$floor() {
        if (!pregen$deepAsked) {
            pregen$deepAsked = true;
            pregen$deep = DeepSurface.columnsOfThisStep();
        }
        return pregen$deep == null ? Integer.MIN_VALUE : pregen$deep.floor;
    }

    @Unique
    private SurfaceColumnCache pregen$column(net.minecraft.world.level.chunk.ChunkAccess chunk) {
        SurfaceColumnCache cache = pregen$column;
        if (cache == null) {
            // Built from the chunk of the first call only; a different chunk passed on a later
            // call does not rebuild it.
            cache = SurfaceColumnCache.enabled
                            && TerrainGenerationContext.isActive()
                            && com.example.pregen.WorldgenCompat.surfaceShortcutsAllowed()
                    ? SurfaceColumnCache.create(chunk)
                    : SurfaceColumnCache.OFF;
            pregen$column = cache;
        }
        return cache;
    }

    @Redirect(
            method = "getBlock",
            require = 0,
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lnet/minecraft/world/level/chunk/ChunkAccess;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState pregen$readColumn(net.minecraft.world.level.chunk.ChunkAccess chunk, BlockPos pos) {
        return pregen$column(chunk).get(chunk, pos);
    }

    @Redirect(
            method = "setBlock",
            require = 0,
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "Lnet/minecraft/world/level/chunk/ChunkAccess;setBlockState(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState pregen$setUnlocked(
            net.minecraft.world.level.chunk.ChunkAccess chunk, BlockPos pos, BlockState state, boolean moved) {
        SurfaceColumnCache cache = pregen$column(chunk);
        // Read before the write, because afterwards the position already holds the new state.
        boolean wasEmpty = cache.emptyBefore(pos);
        BlockState previous =
                null;
        // setBeforeLight's result is used as the previous state, and a null result sends the write
        // on to the chunk's own setBlockState below.
        if (FastBlockWrites.enabled && chunk instanceof net.minecraft.world.level.chunk.ProtoChunk proto
                && TerrainGenerationContext.isActive()) {
            previous = FastBlockWrites.setBeforeLight(proto, pos, state);
        }
        if (previous == null) {
            previous = chunk.setBlockState(pos, state, moved);
        }
        // Runs after whichever path stored the block, with the emptiness captured before the
        // write.
        cache.written(pos, wasEmpty);
        return previous;
    }
}
