// Stand-in for Minecraft's Aquifer: only what the mod calls.
package net.minecraft.world.level.levelgen;

import com.example.pregen.mixin.FluidStatusAccessor;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Decides what fills the places the terrain leaves open: a fluid or air. */
public interface Aquifer {

    /** The block at a position of the given density; null where the terrain is solid. */
    BlockState computeSubstance(DensityFunction.FunctionContext context, double density);

    boolean shouldScheduleFluidUpdate();

    /** An aquifer without local fluid pockets: where the terrain is open, the picker's fluid or air. */
    static Aquifer createDisabled(FluidPicker picker) {
        return new Aquifer() {
            @Override
            public BlockState computeSubstance(DensityFunction.FunctionContext context, double density) {
                return density > 0.0 ? null
                        : picker.computeFluid(context.blockX(), context.blockY(), context.blockZ()).at(context.blockY());
            }

            @Override
            public boolean shouldScheduleFluidUpdate() {
                return false;
            }
        };
    }

    /** The fluid level that applies at a position. */
    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    /** A fluid up to (not including) a level, air above. */
    final class FluidStatus implements FluidStatusAccessor {
        final int fluidLevel;
        final BlockState fluidType;

        public FluidStatus(int fluidLevel, BlockState fluidType) {
            this.fluidLevel = fluidLevel;
            this.fluidType = fluidType;
        }

        public BlockState at(int y) {
            return y < fluidLevel ? fluidType : Blocks.AIR.defaultBlockState();
        }

        @Override
        public int pregen$getFluidLevel() {
            return fluidLevel;
        }
    }
}
