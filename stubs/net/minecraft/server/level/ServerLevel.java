// Stand-in for Minecraft's ServerLevel: only what the mod calls. It implements the mod's accessor
// itself, as the mixin would.
package net.minecraft.server.level;

import com.example.pregen.mixin.ServerLevelAccessor;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.RandomSequences;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.ticks.LevelTicks;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final PersistentEntitySectionManager<Entity> entityManager;
    private final LevelTicks blockTicks = new LevelTicks();
    private final LevelTicks fluidTicks = new LevelTicks();
    private final StructureManager structureManager = new StructureManager();
    private final RandomSequences randomSequences;
    private final boolean tickTime;

    public ServerLevel(MinecraftServer server, Executor dispatcher, LevelStorageSource.LevelStorageAccess levelStorageAccess,
            ServerLevelData levelData, ResourceKey<Level> dimension, LevelStem levelStem,
            ChunkProgressListener progressListener, boolean isDebug, long biomeZoomSeed, List<?> customSpawners,
            boolean tickTime, RandomSequences randomSequences) {
        super(levelData, dimension, server.registryAccess(), levelStem.type());
        this.server = server;
        this.tickTime = tickTime;
        this.randomSequences = randomSequences != null ? randomSequences : new RandomSequences(getSeed());
        this.chunkSource = new ServerChunkCache(this, levelStorageAccess, dispatcher, levelStem.generator());
        this.entityManager = new PersistentEntitySectionManager<>(Entity.class, null, new EntityStorage(
                this, levelStorageAccess.getDimensionPath(dimension).resolve("entities"), null, false, server));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public long getSeed() {
        return server.getWorldData().worldGenOptions().seed();
    }

    public StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public RandomSequences getRandomSequences() {
        return randomSequences;
    }

    public PoiManager getPoiManager() {
        return chunkSource.chunkMap.getPoiManager();
    }

    public LevelTicks getBlockTicks() {
        return blockTicks;
    }

    public LevelTicks getFluidTicks() {
        return fluidTicks;
    }

    /** Only the chunks the server holds are read; every other position reads as air. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        // An unheld chunk is neither loaded nor generated, where Minecraft's getBlockState loads
        // it.
        ChunkAccess chunk = chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.EMPTY, false);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        ChunkAccess chunk = chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.EMPTY, false);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    /** Sets a block in a chunk held at full status; false when there is none or nothing changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        // Of the flags only 64, moved by a piston, is read; no neighbour updates, light or client
        // updates follow, as they do in Minecraft.
        return chunk != null && chunk.setBlockState(pos, state, (flags & 64) != 0) != null;
    }

    public void addWorldGenChunkEntities(Stream<Entity> entities) {
        entityManager.addWorldGenChunkEntities(entities);
    }

    /** One tick of the level: its clock advances. */
    public void tick() {
        if (tickTime) {
            // Day time advances whatever the doDaylightCycle game rule says, which Minecraft's
            // level checks.
            levelData.setGameTime(levelData.getGameTime() + 1L);
            levelData.setDayTime(levelData.getDayTime() + 1L);
        }
    }

    /** Writes the held chunks that changed and the entities; {@code flush} waits until they are on disk. */
    public void save(ProgressListener progress, boolean flush, boolean skipSave) {
        if (!skipSave) {
            // The level data is not saved, and entities are always saved in full, where Minecraft
            // only autosaves them when not flushing.
            chunkSource.save(flush);
            entityManager.saveAll();
        }
    }

    public void close() throws IOException {
        chunkSource.close();
        entityManager.close();
    }

    @Override
    public PersistentEntitySectionManager<Entity> pregen$getEntityManager() {
        return entityManager;
    }
}
