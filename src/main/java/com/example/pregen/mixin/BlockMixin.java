/*
 * Adds two things to every Block. The first is an integer index, drawn from a shared counter as
 * each block is constructed and read through BlockIndex, which BlockSetBits tests sets with. The
 * second is a shortcut for the static full-block shape test on grid worker threads; on any other
 * thread isShapeFullBlock runs unchanged.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;
import com.example.pregen.terrain.BlockIndex;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Numbers every block for {@link com.example.pregen.terrain.BlockSetBits}, and answers full-block shapes from the worker's own cache. */
@Mixin(Block.class)
public abstract class BlockMixin implements BlockIndex {

    /**
     * The AtomicInteger keeps the indices distinct even if blocks are constructed on more than one
     * thread.
     */
    @Unique private static final AtomicInteger pregen$NEXT_INDEX = new AtomicInteger();

    /** Given in construction order, so the numbers stay dense from 0. */
    @Unique private final int pregen$index = pregen$NEXT_INDEX.getAndIncrement();

    @Override
    public int pregen$blockIndex() {
        return pregen$index;
    }

    /** On a grid worker the shared, locked shape cache is skipped for the thread's own. */
    @Inject(method = "isShapeFullBlock", at = @At("HEAD"), cancellable = true)
    private static void pregen$fullBlockOnWorker(VoxelShape shape, CallbackInfoReturnable<Boolean> cir) {
        if (Thread.currentThread() instanceof InMemoryChunkGrid.WorkerThread worker) {
            // Setting the return value cancels the original method, so a worker never touches the
            // shared cache here.
            cir.setReturnValue(worker.isShapeFullBlock(shape));
        }
    }
}
