/*
 * Reaches into a noise chunk's interpolator: it reads the density function sampled at the cell
 * corners and calls the private selectCellYZ with a cell's Y and Z indices.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(NoiseChunk.NoiseInterpolator.class)
public interface NoiseInterpolatorAccessor {
    /** The function the interpolator samples at the cell corners. */
    @Accessor("noiseFiller")
    DensityFunction pregen$getNoiseFiller();

    @Invoker("selectCellYZ")
    void pregen$selectCellYZ(int cellY, int cellZ);
}
