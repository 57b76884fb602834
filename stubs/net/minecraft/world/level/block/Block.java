// Stand-in for Minecraft's Block: only what the mod and the stand-ins call.
package net.minecraft.world.level.block;

import com.example.pregen.terrain.BlockIndex;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * A kind of block. Each stand-in block has one state; states get their palette ids in
 * {@link #BLOCK_STATE_REGISTRY} in the order the blocks are made.
 */
public class Block implements BlockIndex {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    private static final AtomicInteger NEXT_INDEX = new AtomicInteger();

    private final BlockState defaultState;
    /** A dense number per block, in the order blocks are made, as the mod's block mixin gives it. */
    private final int index = NEXT_INDEX.getAndIncrement();

    /**
     * @param solid whether the block stops motion (the ocean floor heightmaps look for it)
     */
    public Block(boolean air, boolean solid, FluidState fluid) {
        this.defaultState = new BlockState(this, air, solid, fluid);
        BLOCK_STATE_REGISTRY.add(defaultState);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    @Override
    public int pregen$blockIndex() {
        return index;
    }
}
