// Stand-in for Minecraft's ChunkMap: the chunks a level holds, its chunk storage (<dimension>/region/)
// and its light engine. It implements the mod's accessor itself, as the mixin would.
package net.minecraft.server.level;

import com.example.pregen.mixin.ChunkMapAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.IntSupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.thread.ProcessorMailbox;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.storage.LevelStorageSource;

public class ChunkMap extends ChunkStorage implements ChunkMapAccessor {
    /** The queue level of a chunk held at full status, and the lowest priority for one not held. */
    private static final int FULL_CHUNK_LEVEL = 33;
    private static final int LOWEST_PRIORITY_LEVEL = 47;

    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Nothing ever fills this map or takes a holder out of the other two, so chunks stay held
     * until the level closes, where Minecraft unloads chunks that no ticket holds.
     */
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();
    final ServerLevel level;
    private final ThreadedLevelLightEngine lightEngine;
    private final PoiManager poiManager;

    ChunkMap(ServerLevel level, LevelStorageSource.LevelStorageAccess storage, Executor dispatcher, LightChunkGetter chunks) {
        super(storage.getDimensionPath(level.dimension()).resolve("region"), null, false);
        this.level = level;
        ProcessorMailbox<Runnable> lightMailbox = ProcessorMailbox.create(dispatcher, "light");
        // No priority queue on the stand-in: each light task goes straight to the light mailbox.
        this.lightEngine = new ThreadedLevelLightEngine(chunks, this, level.dimensionType().hasSkyLight(),
                lightMailbox, message -> lightMailbox.tell(message.task));
        this.poiManager = new PoiManager();
    }

    protected ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    PoiManager getPoiManager() {
        return poiManager;
    }

    protected ChunkHolder getUpdatingChunkIfPresent(long pos) {
        return updatingChunkMap.get(pos);
    }

    protected ChunkHolder getVisibleChunkIfPresent(long pos) {
        return visibleChunkMap.get(pos);
    }

    /** The light engine sorts a chunk's tasks by this level: a held chunk's, or the lowest priority. */
    protected IntSupplier getChunkQueueLevel(long pos) {
        // Every held chunk gets the full-chunk level, whereas Minecraft reads each holder's own
        // queue level; an unheld chunk gets a fixed lowest level.
        return () -> visibleChunkMap.containsKey(pos) ? FULL_CHUNK_LEVEL : LOWEST_PRIORITY_LEVEL;
    }

    /**
     * Holds the chunk at {@code pos}: what is stored for it, or an empty proto chunk when nothing
     * is (the stand-in generates nothing for the server itself).
     */
    ChunkHolder hold(ChunkPos pos) {
        Optional<CompoundTag> stored = read(pos).join();
        ChunkAccess chunk = stored.isPresent()
                ? ChunkSerializer.read(level, poiManager, pos, stored.get())
                : new ProtoChunk(pos, UpgradeData.EMPTY, level, level.registryAccess().registryOrThrow(Registries.BIOME), null);
        if (chunk instanceof ImposterProtoChunk full) {
            chunk = full.getWrapped();
        }
        ChunkHolder holder = new ChunkHolder(pos, chunk);
        updatingChunkMap.put(pos.toLong(), holder);
        visibleChunkMap.put(pos.toLong(), holder);
        return holder;
    }

    /** Writes every held chunk that changed; an empty proto chunk has nothing worth saving. */
    void saveAllChunks(boolean flush) {
        for (ChunkHolder holder : visibleChunkMap.values()) {
            ChunkAccess chunk = holder.getLastAvailable();
            // Every EMPTY chunk is skipped, while Minecraft still writes one that has structure
            // starts; Minecraft also never writes a non-full chunk over one already stored as
            // full, a check not made here.
            if (chunk.isUnsaved() && chunk.getStatus() != ChunkStatus.EMPTY) {
                write(holder.getPos(), ChunkSerializer.write(level, chunk));
                chunk.setUnsaved(false);
            }
        }
        if (flush) {
            flushWorker();
        }
    }

    /** The players tracking the chunk; the stand-in server has none. */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        return List.of();
    }

    @Override
    public ChunkHolder pregen$getUpdatingChunk(long pos) {
        return getUpdatingChunkIfPresent(pos);
    }

    @Override
    public ChunkHolder pregen$getVisibleChunk(long pos) {
        return getVisibleChunkIfPresent(pos);
    }

    @Override
    public Long2ObjectLinkedOpenHashMap<ChunkHolder> pregen$getPendingUnloads() {
        return pendingUnloads;
    }

    @Override
    public IntSupplier pregen$getChunkQueueLevel(long pos) {
        return getChunkQueueLevel(pos);
    }
}
