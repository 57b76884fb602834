// Stand-in for Minecraft's LevelChunk: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.ticks.LevelChunkTicks;

/** A chunk loaded into a level: always FULL, its ticks live. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final LevelChunkTicks blockTicks;
    private final LevelChunkTicks fluidTicks;

    /** Run once a loaded chunk is in the level; the stand-in has nothing to run. */
    @FunctionalInterface
    public interface PostLoadProcessor {
        void run(LevelChunk chunk);
    }

    private LevelChunk(Level level, ChunkPos pos, LevelChunkSection[] sections, LevelChunkTicks blockTicks,
            LevelChunkTicks fluidTicks) {
        super(pos, UpgradeData.EMPTY, level, level.registryAccess().registryOrThrow(Registries.BIOME), 0L, sections, null);
        this.level = level;
        this.blockTicks = blockTicks;
        this.fluidTicks = fluidTicks;
    }

    /** The generated chunk made live: its blocks, block entities, ticks, post-processing, structures and light. */
    public LevelChunk(ServerLevel level, ProtoChunk proto, PostLoadProcessor postLoad) {
        // The postLoad processor is dropped, and the proto chunk's inhabited time and blending
        // data are not carried over, whereas Minecraft's constructor keeps all three and runs
        // postLoad once the chunk joins the level.
        this(level, proto.getPos(), proto.getSections(), new LevelChunkTicks(proto.getBlockTicks().scheduledTicks()),
            new LevelChunkTicks(proto.getFluidTicks().scheduledTicks()));
        proto.getBlockEntities().values().forEach(this::setBlockEntity);
        proto.getBlockEntityNbts().values().forEach(this::setBlockEntityNbt);
        for (int i = 0; i < postProcessing.length; i++) {
            postProcessing[i] = proto.getPostProcessing()[i];
        }
        setAllStarts(proto.getAllStarts());
        setAllReferences(proto.getAllReferences());
        for (Map.Entry<Heightmap.Types, Heightmap> entry : proto.getHeightmaps()) {
            if (ChunkStatus.FULL.heightmapsAfter().contains(entry.getKey())) {
                setHeightmap(entry.getKey(), entry.getValue().getRawData());
            }
        }
        skyLightSources.fillFrom(this);
        setLightCorrect(proto.isLightCorrect());
        setUnsaved(true);
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public ChunkStatus getStatus() {
        return ChunkStatus.FULL;
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        BlockState old = setInSection(pos, state, ChunkStatus.FULL.heightmapsAfter());
        if (old != state) {
            if (!state.hasBlockEntity()) {
                removeBlockEntity(pos);
            }
            setUnsaved(true);
        }
        // An unchanged block returns the old state here, while Minecraft's LevelChunk returns null
        // for it; the stub also skips the blocks' place and remove hooks and the creation of new
        // block entities.
        return old;
    }

    public void clearAllBlockEntities() {
        blockEntities.clear();
    }

    /** Block entities tick in Minecraft; the stand-in's do not, so there are no tickers to register. */
    public void registerAllBlockEntitiesAfterLevelLoad() {
    }

    /** Makes the saved ticks the chunk was loaded with due, counted from the given game time. */
    public void unpackTicks(long gameTime) {
        blockTicks.unpack(gameTime);
        fluidTicks.unpack(gameTime);
    }

    /**
     * Settles the positions generation left for post-processing. Minecraft reshapes those blocks
     * to their neighbours; the stand-in's blocks have no shapes to fit, so the marks are cleared.
     */
    public void postProcessGeneration() {
        for (int i = 0; i < postProcessing.length; i++) {
            if (postProcessing[i] != null) {
                postProcessing[i].clear();
            }
        }
    }

    @Override
    public LevelChunkTicks getBlockTicks() {
        return blockTicks;
    }

    @Override
    public LevelChunkTicks getFluidTicks() {
        return fluidTicks;
    }
}
