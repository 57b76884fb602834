// Stand-in for Minecraft's ProtoChunk: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.ticks.ProtoChunkTicks;

/** A chunk being generated: it carries its status, and its entities and ticks as saved data. */
public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.EMPTY;
    private volatile LevelLightEngine lightEngine;
    private final List<CompoundTag> entities = new ArrayList<>();
    private final ProtoChunkTicks blockTicks;
    private final ProtoChunkTicks fluidTicks;

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor height, Registry<Biome> biomes,
            BlendingData blendingData) {
        this(pos, upgradeData, null, new ProtoChunkTicks(), new ProtoChunkTicks(), height, biomes, blendingData);
    }

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelChunkSection[] sections, ProtoChunkTicks blockTicks,
            ProtoChunkTicks fluidTicks, LevelHeightAccessor height, Registry<Biome> biomes, BlendingData blendingData) {
        super(pos, upgradeData, height, biomes, 0L, sections, blendingData);
        this.blockTicks = blockTicks;
        this.fluidTicks = fluidTicks;
    }

    /** The offset of a block inside its section: x in bits 0-3, y in 4-7, z in 8-11. */
    public static short packOffsetCoordinates(BlockPos pos) {
        return (short) (pos.getX() & 15 | (pos.getY() & 15) << 4 | (pos.getZ() & 15) << 8);
    }

    @Override
    public ChunkStatus getStatus() {
        return status;
    }

    public void setStatus(ChunkStatus status) {
        this.status = status;
        setUnsaved(true);
    }

    public void setLightEngine(LevelLightEngine lightEngine) {
        this.lightEngine = lightEngine;
    }

    /** Once features are placed, a changed block has its column's light computed again. */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        BlockState old = setInSection(pos, state, status.heightmapsAfter());
        LevelLightEngine engine = lightEngine;
        // Any change of state here triggers a light check once the chunk is at FEATURES or later,
        // whereas Minecraft's ProtoChunk checks only when the old and new states differ in how
        // they block or emit light.
        if (old != state && engine != null && status.isOrAfter(ChunkStatus.FEATURES)) {
            engine.checkBlock(pos);
        }
        return old;
    }

    public void addEntity(CompoundTag entity) {
        entities.add(entity);
    }

    public List<CompoundTag> getEntities() {
        return entities;
    }

    public Map<BlockPos, CompoundTag> getBlockEntityNbts() {
        return pendingBlockEntities;
    }

    @Override
    public ProtoChunkTicks getBlockTicks() {
        return blockTicks;
    }

    @Override
    public ProtoChunkTicks getFluidTicks() {
        return fluidTicks;
    }
}
