/*
 * Exposes the private fluidLevel of an aquifer FluidStatus to code outside the aquifer.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.Aquifer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Aquifer.FluidStatus.class)
public interface FluidStatusAccessor {
    @Accessor("fluidLevel")
    int pregen$getFluidLevel();
}
