// Stand-in for Minecraft's SurfaceSystem: only what the mod calls.
package net.minecraft.world.level.levelgen;

import com.example.pregen.mixin.SurfaceSystemAccessor;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Applies the surface rules over the generated ground. The stand-in's terrain has no surface
 * layer (its generator builds no surface); the mod reads the ground block through
 * {@link SurfaceSystemAccessor}.
 */
public class SurfaceSystem implements SurfaceSystemAccessor {
    private final BlockState defaultBlock;

    public SurfaceSystem(BlockState defaultBlock) {
        this.defaultBlock = defaultBlock;
    }

    @Override
    public BlockState pregen$getDefaultBlock() {
        return defaultBlock;
    }
}
