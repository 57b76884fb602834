/*
 * Replaces MatchingBlocksPredicate's block test with a lookup in a BlockSetBits built from the
 * predicate's holder set. The set is built on the first test and kept in a volatile field. A set
 * marked UNSUPPORTED falls through to the original test on every call; for any other set, the
 * returned bit result cancels the original, so the holder set is not consulted.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.BlockSetBits;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tests a feature's block predicate against its blocks by identity instead of through the holder set. */
@Mixin(targets = "net.minecraft.world.level.levelgen.blockpredicates.MatchingBlocksPredicate")
public abstract class MatchingBlocksPredicateMixin {

    @Shadow @Final private HolderSet<Block> blocks;

    /** Built on first use; threads racing here build equal sets. */
    @Unique private volatile BlockSetBits pregen$bits;

    @Inject(method = "test(Lnet/minecraft/world/level/block/state/BlockState;)Z", at = @At("HEAD"), cancellable = true)
    private void pregen$testBits(BlockState state, CallbackInfoReturnable<Boolean> cir) {
        BlockSetBits bits = pregen$bits;
        // The set reflects the holder set as it was at first use and is never rebuilt afterwards.
        if (bits == null) {
            bits = BlockSetBits.of(blocks);
            pregen$bits = bits;
        }
        // Sets the bits cannot hold are tested as usual.
        if (bits != BlockSetBits.UNSUPPORTED) {
            // Cancelling with this result means the original test does not run for supported sets.
            cir.setReturnValue(bits.contains(state.getBlock()));
        }
    }
}
