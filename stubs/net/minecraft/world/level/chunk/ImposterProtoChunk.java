// Stand-in for Minecraft's ImposterProtoChunk: only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.ticks.ProtoChunkTicks;

/** A loaded chunk seen as a proto chunk: it shares the loaded chunk's sections and is always FULL. */
public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;
    private final boolean allowWrites;

    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        super(wrapped.getPos(), UpgradeData.EMPTY, wrapped.getSections(), new ProtoChunkTicks(), new ProtoChunkTicks(),
            wrapped.getHeightAccessorForGeneration(), null, null);
        this.wrapped = wrapped;
        this.allowWrites = allowWrites;
    }

    public LevelChunk getWrapped() {
        return wrapped;
    }

    @Override
    public ChunkStatus getStatus() {
        return ChunkStatus.FULL;
    }

    /** Writes go to the loaded chunk, and only when this imposter allows them. */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        return allowWrites ? wrapped.setBlockState(pos, state, moved) : null;
    }
}
