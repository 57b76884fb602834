/*
 * Hooks both ends of HolderHolder.mapAll and passes the visitor and the holder to NoiseChunkWrap.
 * At the head, a mapping NoiseChunkWrap already knows is returned and the body is skipped. At the
 * return, the result just computed is handed to NoiseChunkWrap.remember. Which visitors memoize,
 * and for how long, is decided in NoiseChunkWrap.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.NoiseChunkWrap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Maps a shared function holder once per noise chunk: the router refers to the same holders from
 * many places, and a memoizing visitor hands back the first mapping instead of walking the holder's
 * tree again. Any other visitor maps as usual.
 */
@Mixin(DensityFunctions.HolderHolder.class)
public abstract class HolderHolderMixin {

    @Shadow @Final private Holder<DensityFunction> function;

    @Inject(method = "mapAll", at = @At("HEAD"), cancellable = true)
    private void pregen$knownMapping(DensityFunction.Visitor visitor, CallbackInfoReturnable<DensityFunction> cir) {
        Object known = NoiseChunkWrap.known(visitor, function);
        // A known mapping cancels, so the RETURN hook below does not store it again.
        if (known != null) {
            cir.setReturnValue((DensityFunction) known);
        }
    }

    @Inject(method = "mapAll", at = @At("RETURN"))
    private void pregen$rememberMapping(DensityFunction.Visitor visitor, CallbackInfoReturnable<DensityFunction> cir) {
        // Runs on every normal return, including for visitors NoiseChunkWrap does not memoize;
        // whether anything is stored is its decision.
        NoiseChunkWrap.remember(visitor, function, cir.getReturnValue());
    }
}
