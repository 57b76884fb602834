// Stand-in for Minecraft's WorldGenLevel: only what the mod and the stand-ins call.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The level a generation step writes into. */
public interface WorldGenLevel extends LevelReader {

    long getSeed();

    /** Sets the block; {@code flags} name the updates that follow (none on the stand-in). */
    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
