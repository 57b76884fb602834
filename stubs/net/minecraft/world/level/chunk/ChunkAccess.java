// Stand-in for Minecraft's ChunkAccess: only what the mod calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.ticks.TickAccess;

/**
 * A chunk column: its sections from the bottom of the world up, heightmaps, block entities (live,
 * and as saved data still to be made live), positions left for post-processing and structures.
 */
public abstract class ChunkAccess implements LightChunk {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final ShortList[] postProcessing;
    protected final ChunkSkyLightSources skyLightSources;
    private Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private Map<Structure, LongSet> structuresRefences = new HashMap<>();
    private volatile boolean unsaved;
    private volatile boolean isLightCorrect;
    private long inhabitedTime;
    protected BlendingData blendingData;

    /** @param sections the chunk's sections, or null for all-air sections of plains */
    public ChunkAccess(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor height, Registry<Biome> biomes,
            long inhabitedTime, LevelChunkSection[] sections, BlendingData blendingData) {
        this.chunkPos = pos;
        this.levelHeightAccessor = height;
        this.sections = new LevelChunkSection[height.getSectionsCount()];
        this.postProcessing = new ShortList[this.sections.length];
        this.inhabitedTime = inhabitedTime;
        this.blendingData = blendingData;
        this.skyLightSources = new ChunkSkyLightSources(height);
        for (int i = 0; i < this.sections.length; i++) {
            this.sections[i] = sections != null && sections[i] != null ? sections[i] : new LevelChunkSection(biomes);
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    public LevelHeightAccessor getHeightAccessorForGeneration() {
        return this;
    }

    public abstract ChunkStatus getStatus();

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (y < getMinBuildHeight() || y >= getMaxBuildHeight()) {
            // Outside the build height this gives plain air; Minecraft's proto chunks give void
            // air there.
            return Blocks.AIR.defaultBlockState();
        }
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    /** Sets the block and keeps the heightmaps of the chunk's status up to date; returns the old state. */
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean moved);

    /** Writes into the section and updates the given heightmaps, priming any not made yet. */
    protected BlockState setInSection(BlockPos pos, BlockState state, Set<Heightmap.Types> kept) {
        int y = pos.getY();
        if (y < getMinBuildHeight() || y >= getMaxBuildHeight()) {
            // Plain air again here, where Minecraft's proto chunk returns void air.
            return Blocks.AIR.defaultBlockState();
        }
        LevelChunkSection section = sections[getSectionIndex(y)];
        if (section.hasOnlyAir() && state.isAir()) {
            return state;
        }
        int x = pos.getX() & 15;
        int z = pos.getZ() & 15;
        BlockState old = section.setBlockState(x, y & 15, z, state);
        if (old == state) {
            return old;
        }
        java.util.EnumSet<Heightmap.Types> unprimed = java.util.EnumSet.noneOf(Heightmap.Types.class);
        for (Heightmap.Types type : kept) {
            if (!heightmaps.containsKey(type)) {
                unprimed.add(type);
            }
        }
        if (!unprimed.isEmpty()) {
            Heightmap.primeHeightmaps(this, unprimed);
        }
        for (Heightmap.Types type : kept) {
            heightmaps.get(type).update(x, y, z, state);
        }
        skyLightSources.update(this, x, z);
        return old;
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() {
        return heightmaps.entrySet();
    }

    public void setHeightmap(Heightmap.Types type, long[] data) {
        getOrCreateHeightmapUnprimed(type).setRawData(this, type, data);
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, missing -> new Heightmap(this, missing));
    }

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        return heightmaps.get(type) != null;
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int minQuart = getMinBuildHeight() >> 2;
        int y = Math.min(Math.max(quartY, minQuart), minQuart + (getHeight() >> 2) - 1);
        return sections[getSectionIndexFromSectionY(y >> 2)].getNoiseBiome(quartX & 3, y & 3, quartZ & 3);
    }

    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        int quartX = chunkPos.getMinBlockX() >> 2;
        int quartZ = chunkPos.getMinBlockZ() >> 2;
        for (int i = 0; i < sections.length; i++) {
            sections[i].fillBiomesFromNoise(resolver, sampler, quartX, getSectionYFromSectionIndex(i) << 2, quartZ);
        }
    }

    // Block entities

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    /** Keeps a block entity's saved data ({@code x, y, z} say where) until it is made live. */
    public void setBlockEntityNbt(CompoundTag tag) {
        pendingBlockEntities.put(new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")), tag);
    }

    /** The data saved for the position: the pending data, or the live entity's id and position. */
    public CompoundTag getBlockEntityNbtForSaving(BlockPos pos) {
        CompoundTag pending = pendingBlockEntities.get(pos);
        if (pending != null) {
            return pending.copy();
        }
        BlockEntity live = blockEntities.get(pos);
        if (live == null) {
            return null;
        }
        CompoundTag tag = new CompoundTag();
        // Minecraft saves the live entity in full, with its block entity type as id; here the id
        // is the block's name and no other data is written.
        tag.putString("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(live.getBlockState().getBlock())));
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        return tag;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
        pendingBlockEntities.remove(pos);
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        Set<BlockPos> positions = new java.util.HashSet<>(pendingBlockEntities.keySet());
        positions.addAll(blockEntities.keySet());
        return positions;
    }

    // Post-processing

    public ShortList[] getPostProcessing() {
        return postProcessing;
    }

    public void markPosForPostprocessing(BlockPos pos) {
        addPackedPostProcess(ProtoChunk.packOffsetCoordinates(pos), getSectionIndex(pos.getY()));
    }

    public void addPackedPostProcess(short packed, int sectionIndex) {
        if (postProcessing[sectionIndex] == null) {
            postProcessing[sectionIndex] = new ShortArrayList();
        }
        postProcessing[sectionIndex].add(packed);
    }

    // Structures, light and the rest

    public Map<Structure, StructureStart> getAllStarts() {
        return structureStarts;
    }

    public void setAllStarts(Map<Structure, StructureStart> starts) {
        // Unlike Minecraft's, this does not mark the chunk unsaved.
        structureStarts = new HashMap<>(starts);
    }

    public Map<Structure, LongSet> getAllReferences() {
        return structuresRefences;
    }

    public void setAllReferences(Map<Structure, LongSet> references) {
        // Leaves the unsaved flag alone here, as setAllStarts does; Minecraft's marks it.
        structuresRefences = new HashMap<>(references);
    }

    public BlendingData getBlendingData() {
        return blendingData;
    }

    public void setBlendingData(BlendingData data) {
        blendingData = data;
    }

    public long getInhabitedTime() {
        return inhabitedTime;
    }

    public void setInhabitedTime(long time) {
        inhabitedTime = time;
    }

    public boolean isLightCorrect() {
        return isLightCorrect;
    }

    public void setLightCorrect(boolean correct) {
        isLightCorrect = correct;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    /** Finds where the sky reaches down to in every column, from the blocks as they are now. */
    public void initializeLightSources() {
        skyLightSources.fillFrom(this);
    }

    @Override
    public ChunkSkyLightSources getSkyLightSources() {
        return skyLightSources;
    }

    public abstract TickAccess getBlockTicks();

    public abstract TickAccess getFluidTicks();
}
