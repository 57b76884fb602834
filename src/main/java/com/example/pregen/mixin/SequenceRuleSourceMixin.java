/*
 * Hooks the build of a rule sequence. When the context is of the class the pruning expects, the
 * pruning may return a replacement rule built from only the entries that can still apply, and that
 * value ends the build. The entry list is also handed to the deep surface through its
 * SequenceSource interface.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.SurfaceRulePruning;

import java.util.List;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Builds a rule sequence without the entries the context's surface biomes rule out, and exposes its entries to the deep surface. */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$SequenceRuleSource")
public abstract class SequenceRuleSourceMixin implements DeepSurface.SequenceSource {

    @Shadow @Final private List<SurfaceRules.RuleSource> sequence;

    @Override
    public List<SurfaceRules.RuleSource> pregen$sequence() {
        // This is the shadowed field itself, so callers see the live list.
        return sequence;
    }

    /** As for test rules: the context arrives as Object, and a null keeps the normal build. */
    @Inject(
            method = "apply(Lnet/minecraft/world/level/levelgen/SurfaceRules$Context;)Lnet/minecraft/world/level/levelgen/SurfaceRules$SurfaceRule;",
            at = @At("HEAD"),
            cancellable = true)
    private void pregen$prune(@Coerce Object context, CallbackInfoReturnable<Object> cir) {
        // Contexts of any other class, including null, go through the normal build.
        if (!SurfaceRulePruning.contextClass().isInstance(context)) {
            return;
        }
        // The pruning receives the live entry list, not a copy.
        Object pruned = SurfaceRulePruning.pruneSequence(sequence, context);
        if (pruned != null) {
            // Setting the value cancels apply, so the normal sequence rule is not built for this
            // context.
            cir.setReturnValue(pruned);
        }
    }
}
