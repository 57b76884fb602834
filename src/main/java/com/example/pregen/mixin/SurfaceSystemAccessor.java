/*
 * Reads the private default block state a surface system was built with.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SurfaceSystem.class)
public interface SurfaceSystemAccessor {
    @Accessor("defaultBlock")
    BlockState pregen$getDefaultBlock();
}
