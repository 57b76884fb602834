// Stand-in for Minecraft's BlockGetter: only what the mod and the stand-ins call.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Something blocks can be read from. */
public interface BlockGetter extends LevelHeightAccessor {

    BlockState getBlockState(BlockPos pos);

    /** The block entity at the position, or null. */
    BlockEntity getBlockEntity(BlockPos pos);
}
