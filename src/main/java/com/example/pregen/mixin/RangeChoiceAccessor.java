/*
 * Reads the three private parts of a range-choice density function: the input it tests, and the
 * functions it uses when that input is inside or outside the range.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$RangeChoice")
public interface RangeChoiceAccessor {
    @Accessor("input")
    DensityFunction pregen$getInput();

    @Accessor("whenInRange")
    DensityFunction pregen$getWhenInRange();

    @Accessor("whenOutOfRange")
    DensityFunction pregen$getWhenOutOfRange();
}
