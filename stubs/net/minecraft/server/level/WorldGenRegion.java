// Stand-in for Minecraft's WorldGenRegion: only what the mod and the stand-ins call.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

/**
 * The chunks a generation step may read and write: a square around the chunk being generated,
 * given row by row (z outer, x inner), its center in the middle.
 */
public class WorldGenRegion implements WorldGenLevel, BiomeManager.NoiseBiomeSource {
    private final ServerLevel level;
    private final List<ChunkAccess> cache;
    private final ChunkPos center;
    private final ChunkPos firstPos;
    private final int size;
    private final ChunkStatus generatingStatus;
    private BiomeManager biomeManager;

    /**
     * writeRadiusCutoff is ignored here, unlike Minecraft's region, which keeps it and whose
     * setBlock refuses, logging an error, writes to chunks farther than that from the center.
     */
    public WorldGenRegion(ServerLevel level, List<ChunkAccess> cache, ChunkStatus generatingStatus, int writeRadiusCutoff) {
        int size = (int) Math.floor(Math.sqrt(cache.size()));
        if (size * size != cache.size()) {
            throw new IllegalStateException("Cache size is not a square: " + cache.size());
        }
        this.level = level;
        this.cache = cache;
        this.size = size;
        this.center = cache.get(cache.size() / 2).getPos();
        this.firstPos = cache.get(0).getPos();
        this.generatingStatus = generatingStatus;
        this.biomeManager = new BiomeManager(this, BiomeManager.obfuscateSeed(level.getSeed()));
    }

    public ChunkPos getCenter() {
        return center;
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        int dx = chunkX - firstPos.x;
        int dz = chunkZ - firstPos.z;
        return dx >= 0 && dx < size && dz >= 0 && dz < size;
    }

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean create) {
        if (hasChunk(chunkX, chunkZ)) {
            ChunkAccess chunk = cache.get(chunkX - firstPos.x + (chunkZ - firstPos.z) * size);
            if (chunk.getStatus().isOrAfter(status)) {
                return chunk;
            }
        }
        if (!create) {
            return null;
        }
        throw new IllegalStateException("Requested chunk unavailable during world generation: [" + chunkX + ", "
                + chunkZ + "] at " + status + " in the region around " + center + " (" + generatingStatus + ")");
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status) {
        return getChunk(chunkX, chunkZ, status, true);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()))
                .getBlockState(pos);
    }

    /** Writes into the chunk holding the position, whatever its status. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()), ChunkStatus.EMPTY)
                .setBlockState(pos, state, false);
        return true;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()))
                .getBlockEntity(pos);
    }

    /** Whether a chunk within {@code range} of the center was saved before blending existed. */
    public boolean isOldChunkAround(ChunkPos pos, int range) {
        for (ChunkAccess chunk : cache) {
            ChunkPos at = chunk.getPos();
            if (Math.abs(at.x - pos.x) <= range && Math.abs(at.z - pos.z) <= range && chunk.getBlendingData() != null) {
                return true;
            }
        }
        return false;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        ChunkAccess chunk = getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        return new DifficultyInstance(level.getDifficulty(), level.getDayTime(), chunk.getInhabitedTime(),
                level.getMoonBrightness());
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return getChunk(quartX >> 2, quartZ >> 2, ChunkStatus.BIOMES)
                .getNoiseBiome(quartX, quartY, quartZ);
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }
}
