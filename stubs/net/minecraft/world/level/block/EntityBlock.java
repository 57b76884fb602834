// Stand-in for Minecraft's EntityBlock: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block that carries a block entity. None of the stand-in's blocks is one. */
public interface EntityBlock {

    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
