/*
 * Reads the private shift function on each axis and the Y scale of a shifted noise density
 * function. Each getter returns the field as it is stored.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The parts of a shifted noise that tell whether its value depends on Y. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$ShiftedNoise")
public interface ShiftedNoiseAccessor {
    @Accessor("shiftX")
    DensityFunction pregen$getShiftX();

    @Accessor("shiftY")
    DensityFunction pregen$getShiftY();

    @Accessor("shiftZ")
    DensityFunction pregen$getShiftZ();

    @Accessor("yScale")
    double pregen$getYScale();
}
