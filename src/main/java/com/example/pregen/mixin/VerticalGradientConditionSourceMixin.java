/*
 * Adds the deep surface's gradient interface to the vertical gradient condition and returns its
 * two anchors as stored. The condition holds true at and below the first anchor and false at and
 * above the second.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;

import net.minecraft.world.level.levelgen.VerticalAnchor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes a vertical gradient's heights to the deep surface. */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$VerticalGradientConditionSource")
public abstract class VerticalGradientConditionSourceMixin implements DeepSurface.GradientSource {

    /**
     * Both anchors are shadowed final fields, returned without being resolved to heights.
     */
    @Shadow @Final private VerticalAnchor trueAtAndBelow;

    @Shadow @Final private VerticalAnchor falseAtAndAbove;

    @Override
    public VerticalAnchor pregen$trueAtAndBelow() {
        return trueAtAndBelow;
    }

    @Override
    public VerticalAnchor pregen$falseAtAndAbove() {
        return falseAtAndAbove;
    }
}
