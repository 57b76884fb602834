/*
 * Lets surface rule pruning look through a negation by giving the not-condition the pruning's
 * Negation interface, which answers with the wrapped condition.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.SurfaceRulePruning;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes the condition a negation inverts to surface rule pruning. */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$NotConditionSource")
public abstract class NotConditionSourceMixin implements SurfaceRulePruning.Negation {

    /**
     * Shadowed, so this is the target's own final field rather than a copy.
     */
    @Shadow @Final private SurfaceRules.ConditionSource target;

    @Override
    public SurfaceRules.ConditionSource pregen$getNegated() {
        return target;
    }
}
