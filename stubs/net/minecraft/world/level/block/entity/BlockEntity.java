// Stand-in for Minecraft's BlockEntity: only what the mod and the stand-ins call.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Data attached to one block, such as a chest's contents. */
public abstract class BlockEntity {
    private final BlockPos worldPosition;
    private final BlockState blockState;

    /**
     * Takes no block entity type, which Minecraft's constructor requires first.
     */
    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }
}
