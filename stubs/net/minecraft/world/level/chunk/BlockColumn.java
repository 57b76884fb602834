// Stand-in for Minecraft's BlockColumn: only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

/** One x, z column of blocks, read by height. */
public interface BlockColumn {
    BlockState getBlock(int y);
}
