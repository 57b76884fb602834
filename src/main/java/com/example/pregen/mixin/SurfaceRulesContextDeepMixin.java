/*
 * Gives the deep surface a handle on a surface rule context: its surface system, chunk, generation
 * context, current Y and minimum surface level, and a way to move it to a given height. Once a
 * Columns plan is attached, every updateXZ ends by asking the plan to write that column, so the
 * deep blocks are in place before the column's rules run. Until then, and after null is set,
 * updateXZ behaves as normal.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Gives the deep surface shortcut its view of a surface rule context, and writes each column as the context reaches it. */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$Context")
public abstract class SurfaceRulesContextDeepMixin implements DeepSurface.RulesContext {

    @Shadow @Final SurfaceSystem system;

    @Shadow @Final ChunkAccess chunk;

    @Shadow @Final WorldGenerationContext context;

    @Shadow long lastUpdateY;

    @Shadow int blockY;

    @Shadow
    protected abstract int getMinSurfaceLevel();

    /**
     * Per context. It is null until pregen$setDeepColumns is called, and setting null turns the
     * column writing off again.
     */
    @Unique private DeepSurface.Columns pregen$deep;

    @Override
    public int pregen$minSurfaceLevel() {
        // Forwards to the context's own protected method, which the deep surface cannot call
        // directly.
        return getMinSurfaceLevel();
    }

    @Override
    public int pregen$blockY() {
        return blockY;
    }

    @Override
    public void pregen$atHeight(int y) {
        // As updateY does for the height: conditions that depend on Y see a new update and read y.
        lastUpdateY++;
        // Set only after the counter moves, so a condition that compares update counters reads
        // this height, not an earlier cached answer.
        blockY = y;
    }

    @Override
    public ChunkAccess pregen$chunk() {
        return chunk;
    }

    @Override
    public WorldGenerationContext pregen$generationContext() {
        return context;
    }

    @Override
    public SurfaceSystem pregen$system() {
        return system;
    }

    @Override
    public void pregen$setDeepColumns(DeepSurface.Columns columns) {
        pregen$deep = columns;
    }

    /** Each column below the ground is written once the context stands on it, before its rules run. */
    @Inject(method = "updateXZ", at = @At("RETURN"))
    private void pregen$writeDeepColumn(int blockX, int blockZ, CallbackInfo ci) {
        // Read once into a local, so the null check and the call use the same plan.
        DeepSurface.Columns deep = pregen$deep;
        if (deep != null) {
            deep.column(blockX, blockZ);
        }
    }
}
