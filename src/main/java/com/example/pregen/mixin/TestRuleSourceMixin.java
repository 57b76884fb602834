/*
 * Hooks the build of a test rule, a condition paired with the rule it runs. When the context is of
 * the pruning's expected class, the pruning may return a ready rule made from those two parts, and
 * that rule replaces the normal build. The condition and the rule are also handed to the deep
 * surface as they are stored.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.SurfaceRulePruning;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Builds a test rule pruned for the context's surface biomes, and exposes its parts to the deep surface. */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$TestRuleSource")
public abstract class TestRuleSourceMixin implements DeepSurface.TestSource {

    /**
     * Shadowed final fields: the getters below return the target's own objects.
     */
    @Shadow @Final private SurfaceRules.ConditionSource ifTrue;

    @Shadow @Final private SurfaceRules.RuleSource thenRun;

    @Override
    public SurfaceRules.ConditionSource pregen$ifTrue() {
        return ifTrue;
    }

    @Override
    public SurfaceRules.RuleSource pregen$thenRun() {
        return thenRun;
    }

    /** The context type is not visible here, so it arrives as Object. A null from the pruning keeps the normal build. */
    @Inject(
            method = "apply(Lnet/minecraft/world/level/levelgen/SurfaceRules$Context;)Lnet/minecraft/world/level/levelgen/SurfaceRules$SurfaceRule;",
            at = @At("HEAD"),
            cancellable = true)
    private void pregen$prune(@Coerce Object context, CallbackInfoReturnable<Object> cir) {
        // Contexts of any other class, including null, build normally.
        if (!SurfaceRulePruning.contextClass().isInstance(context)) {
            return;
        }
        // Both parts go to the pruning unbuilt. A null result means no pruned form, and the build
        // goes on.
        Object pruned = SurfaceRulePruning.pruneTest(ifTrue, thenRun, context);
        if (pruned != null) {
            // Cancels apply, so only the pruned rule is returned for this context.
            cir.setReturnValue(pruned);
        }
    }
}
