// Stand-in for Minecraft's ChunkSerializer: only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import com.mojang.serialization.Codec;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.ticks.ProtoChunkTicks;

/**
 * A chunk as saved: {@code DataVersion}, position, {@code Status}, {@code isLightOn}, {@code sections}
 * (each {@code Y}, {@code block_states}, and the level light engine's {@code BlockLight} /
 * {@code SkyLight} where it holds any), {@code Heightmaps} of the status and {@code block_entities}.
 * The stand-in saves no biomes, ticks or structures: chunks read back get plains.
 */
public final class ChunkSerializer {
    private static final Codec<PalettedContainer<BlockState>> BLOCK_STATE_CODEC = PalettedContainer.codecRW(
        Block.BLOCK_STATE_REGISTRY, BlockState.CODEC, PalettedContainer.Strategy.SECTION_STATES,
        Blocks.AIR.defaultBlockState());

    private ChunkSerializer() {
    }

    public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        CompoundTag tag = new CompoundTag();
        tag.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        tag.putInt("xPos", pos.x);
        tag.putInt("yPos", chunk.getMinSection());
        tag.putInt("zPos", pos.z);
        tag.putLong("LastUpdate", level.getGameTime());
        tag.putString("Status", "minecraft:" + chunk.getStatus().getName());
        tag.putBoolean("isLightOn", chunk.isLightCorrect());

        LevelLightEngine light = level.getChunkSource().getLightEngine();
        LevelChunkSection[] sections = chunk.getSections();
        ListTag sectionList = new ListTag();
        for (int y = light.getMinLightSection(); y < light.getMaxLightSection(); y++) {
            int index = chunk.getSectionIndexFromSectionY(y);
            CompoundTag section = new CompoundTag();
            if (index >= 0 && index < sections.length) {
                section.put("block_states", BLOCK_STATE_CODEC.encodeStart(NbtOps.INSTANCE, sections[index].getStates())
                    .result().orElseThrow(() -> new IllegalStateException("Could not encode the blocks of " + pos)));
            }
            DataLayer blockLight = light.getLayerListener(LightLayer.BLOCK).getDataLayerData(SectionPos.of(pos, y));
            DataLayer skyLight = light.getLayerListener(LightLayer.SKY).getDataLayerData(SectionPos.of(pos, y));
            if (blockLight != null && !blockLight.isEmpty()) {
                section.putByteArray("BlockLight", blockLight.getData().clone());
            }
            if (skyLight != null && !skyLight.isEmpty()) {
                section.putByteArray("SkyLight", skyLight.getData().clone());
            }
            if (!section.isEmpty()) {
                section.putByte("Y", (byte) y);
                sectionList.add(section);
            }
        }
        tag.put("sections", sectionList);

        // Minecraft also saves a proto chunk's pending entities under entities, but this stub
        // writes none, so read always finds that list empty in tags from this write.
        ListTag blockEntities = new ListTag();
        for (BlockPos at : chunk.getBlockEntitiesPos()) {
            CompoundTag blockEntity = chunk.getBlockEntityNbtForSaving(at);
            if (blockEntity != null) {
                blockEntities.add(blockEntity);
            }
        }
        tag.put("block_entities", blockEntities);

        CompoundTag heightmaps = new CompoundTag();
        for (var entry : chunk.getHeightmaps()) {
            if (chunk.getStatus().heightmapsAfter().contains(entry.getKey())) {
                heightmaps.put(entry.getKey().getSerializationKey(), new LongArrayTag(entry.getValue().getRawData().clone()));
            }
        }
        tag.put("Heightmaps", heightmaps);
        return tag;
    }

    /**
     * The chunk a tag saved by {@link #write} holds, its light handed to the level's light engine. A
     * FULL chunk comes back loaded into the level, seen through an {@link ImposterProtoChunk}.
     */
    public static ProtoChunk read(ServerLevel level, PoiManager poi, ChunkPos pos, CompoundTag tag) {
        // The poi argument is never used here; Minecraft's read checks each loaded section's
        // blocks against the point-of-interest manager.
        Registry<Biome> biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        ChunkStatus status = ChunkStatus.byName(tag.getString("Status"));
        boolean lit = tag.getBoolean("isLightOn");
        LevelLightEngine light = level.getChunkSource().getLightEngine();
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        ListTag sectionList = tag.getList("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < sectionList.size(); i++) {
            CompoundTag section = sectionList.getCompound(i);
            int y = section.getByte("Y");
            int index = level.getSectionIndexFromSectionY(y);
            if (index >= 0 && index < sections.length && section.contains("block_states", Tag.TAG_COMPOUND)) {
                PalettedContainer<BlockState> states = BLOCK_STATE_CODEC.parse(NbtOps.INSTANCE, section.getCompound("block_states"))
                    .result().orElseThrow(() -> new IllegalStateException("Could not decode the blocks of " + pos));
                sections[index] = new LevelChunkSection(states, new LevelChunkSection(biomes).getBiomes());
            }
            if (lit && section.contains("BlockLight", Tag.TAG_BYTE_ARRAY)) {
                light.queueSectionData(LightLayer.BLOCK, SectionPos.of(pos, y), new DataLayer(section.getByteArray("BlockLight")));
            }
            // Sky light is queued whenever it was saved; Minecraft's read also requires the
            // dimension to have sky light and first calls retainData for the chunk before queueing
            // any light.
            if (lit && section.contains("SkyLight", Tag.TAG_BYTE_ARRAY)) {
                light.queueSectionData(LightLayer.SKY, SectionPos.of(pos, y), new DataLayer(section.getByteArray("SkyLight")));
            }
        }
        ProtoChunk chunk = new ProtoChunk(pos, UpgradeData.EMPTY, sections, new ProtoChunkTicks(), new ProtoChunkTicks(),
            level, biomes, null);
        chunk.setStatus(status);
        chunk.setLightCorrect(lit);
        CompoundTag heightmaps = tag.getCompound("Heightmaps");
        java.util.EnumSet<Heightmap.Types> missing = java.util.EnumSet.noneOf(Heightmap.Types.class);
        for (Heightmap.Types type : status.heightmapsAfter()) {
            if (heightmaps.contains(type.getSerializationKey(), Tag.TAG_LONG_ARRAY)) {
                chunk.setHeightmap(type, heightmaps.getLongArray(type.getSerializationKey()));
            } else {
                missing.add(type);
            }
        }
        Heightmap.primeHeightmaps(chunk, missing);
        ListTag blockEntities = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            chunk.setBlockEntityNbt(blockEntities.getCompound(i));
        }
        ListTag entities = tag.getList("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            chunk.addEntity(entities.getCompound(i));
        }
        chunk.initializeLightSources();
        if (status == ChunkStatus.FULL) {
            LevelChunk loaded = new LevelChunk(level, chunk, null);
            loaded.setUnsaved(false);
            return new ImposterProtoChunk(loaded, false);
        }
        chunk.setUnsaved(false);
        return chunk;
    }
}
