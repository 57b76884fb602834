package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;
import com.example.pregen.mixin.NoiseBasedChunkGeneratorInvoker;
import com.example.pregen.mixin.ThreadedLevelLightEngineInvoker;
import com.example.pregen.terrain.BlockBits;
import com.example.pregen.terrain.FreshChunkBlending;
import com.example.pregen.terrain.SharedCorners;
import com.example.pregen.terrain.SharedSurfaceLevels;
import com.example.pregen.terrain.TerrainGenerationContext;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.LongPredicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.ticks.SavedTick;

/**
 * Stores the generated chunks for a batch in memory instead of writing them to disk.
 * It can generate each chunk one stage at a time. Each stage may only read the stages
 * before it, which is what lets several chunks run the same stage at once.
 *
 * <p>The core is the {@code coreChunksX} x {@code coreChunksZ} area we are generating.
 * Around it we hold an extra {@value #PADDING}-chunk ring of plain chunks so that
 * structure starts and references near the core are available to the core's stages.
 */
public class InMemoryChunkGrid {

    /**
     * How far out the terrain stages reach beyond the core.
     */
    static final int TERRAIN_HALO = 1;

    /**
     * The radius of the neighborhood a STRUCTURE_REFERENCES step reads.
     */
    static final int STRUCTURE_REFERENCE_RANGE = 8;

    /**
     * How far the grid reaches beyond the core on each side.
     */
    static final int PADDING = 9;

    /**
     * The grid that is being generated right now, or null.
     */
    private static volatile InMemoryChunkGrid currentGrid = null;

    /**
     * Every grid that is still running, so that a chunk can still find its own grid while a newer grid has already
     * been made current.
     */
    private static final Set<InMemoryChunkGrid> activeGrids = ConcurrentHashMap.newKeySet();

    /**
     * Whether this thread is inside {@link #asGridStep}.
     */
    private static final ThreadLocal<Boolean> runningStep = new ThreadLocal<>();

    /**
     * Set while this thread runs a FEATURES step with {@link #darkFeatures} on.
     * Anything that places blocks asks {@link #placingFeatures()}.
     */
    private static final ThreadLocal<Boolean> placingFeatures = new ThreadLocal<>();

    /**
     * Whether FEATURES steps are marked through {@link #placingFeatures()}.
     */
    static volatile boolean darkFeatures =
        Boolean.parseBoolean(System.getProperty("fastpregen.darkFeatures", "true"));

    /**
     * True while this thread runs feature placement with {@link #darkFeatures} on.
     */
    public static boolean placingFeatures() {
        return placingFeatures.get() != null;
    }

    /**
     * Runs a generation step, marking this thread as placing features while the step is FEATURES and
     * {@link #darkFeatures} is on.
     */
    private static <T> T placing(ChunkStatus status, Supplier<T> step) {
        // Every other step runs without the mark.
        if (status != ChunkStatus.FEATURES || !darkFeatures) {
            return step.get();
        }
        // Removed in finally, so a pooled thread never carries the flag into an unrelated task.
        placingFeatures.set(Boolean.TRUE);
        try {
            return step.get();
        } finally {
            placingFeatures.remove();
        }
    }

    /**
     * Returns the grid that is being generated right now, or null.
     */
    public static InMemoryChunkGrid getCurrentGrid() {
        return currentGrid;
    }

    /**
     * Make a grid the current one, or clear it with null.
     */
    public static void setCurrentGrid(InMemoryChunkGrid grid) {
        currentGrid = grid;
        // Clearing with null leaves the grid in activeGrids; only dispose removes it. So chunks
        // can still find their grid after it stops being current.
        if (grid != null) {
            activeGrids.add(grid);
        }
    }

    /**
     * The running grid that made this cache: the one whose own chunks make up every entry of it.
     */
    public static InMemoryChunkGrid owning(Level level, List<ChunkAccess> cache) {
        for (InMemoryChunkGrid grid : activeGrids) {
            if (grid.level == level && grid.ownsRegionCache(cache)) {
                return grid;
            }
        }
        return null;
    }

    /**
     * Which chunk a light engine should read and write for this column while a grid of this level is lighting and
     * the column is one of its terrain chunks, or null to leave it to the server.
     *
     * @param held what the server's own map holds, if anything
     */
    public static LightChunk chunkForLighting(Level level, int chunkX, int chunkZ, LightChunk held) {
        for (InMemoryChunkGrid grid : activeGrids) {
            if (!grid.lighting || grid.level != level || !grid.isTerrain(chunkX, chunkZ)) {
                continue;
            }
            long pos = ChunkPos.asLong(chunkX, chunkZ);
            // A replaced chunk is served from the grid first, even when the server also holds it.
            if (grid.lightReplaced.contains(pos)) {
                return grid.getChunk(chunkX, chunkZ);
            }
            // Otherwise a chunk the server holds, or one this grid was told the server holds, is
            // left to the server.
            if (held != null || grid.lightHeld.contains(pos)) {
                return null; // the server's chunk stays untouched
            }
            return grid.getChunk(chunkX, chunkZ);
        }
        return null;
    }

    /**
     * One of the worker pool's threads. Block-setting code finds the grid through {@link #chunkForWorker} on it, and
     * its local caches need no locks since only this thread uses them.
     */
    public static final class WorkerThread extends Thread {

        /**
         * A per-thread cache of whether a shape is a full block, keyed by the shape's identity hash.
         */
        private final VoxelShape[] fullShapeKeys = new VoxelShape[1024];

        private final boolean[] fullShapeValues = new boolean[1024];

        public WorkerThread(Runnable task, String name) {
            super(task, name);
        }

        /**
         * Whether the shape equals the full block, cached per thread.
         */
        public boolean isShapeFullBlock(VoxelShape shape) {
            // The mask works only because the table length is a power of two; it picks one slot
            // from 0 to 1023. Slots are direct-mapped, so a second shape landing on the same slot
            // overwrites the first, which is simply recomputed later.
            int i = System.identityHashCode(shape) & (fullShapeKeys.length - 1);
            // Compared by identity, so an equal but distinct shape misses the cache and is
            // computed anew.
            if (fullShapeKeys[i] == shape) {
                return fullShapeValues[i];
            }
            // A shape is a full block when no point lies in exactly one of the two shapes, which
            // is what an empty NOT_SAME join means.
            boolean full = !Shapes.joinIsNotEmpty(
                Shapes.block(), shape, BooleanOp.NOT_SAME);
            fullShapeKeys[i] = shape;
            fullShapeValues[i] = full;
            return full;
        }
    }

    /** Whether a chunk falls within the area to decorate. */
    @FunctionalInterface
    interface ChunkAreaFilter {
        boolean contains(int chunkX, int chunkZ);
    }

    /**
     * The chunk a block-setting call should act on when it runs on a worker thread or inside a grid step: the chunk
     * of the first grid of this level that holds it at {@code status} or later, otherwise null, meaning leave it alone.
     */
    public static ChunkAccess chunkForWorker(Level level, int chunkX, int chunkZ, ChunkStatus status) {
        // Any other thread gets null, so code outside the grid's work acts on the server's own
        // chunks.
        if (!(Thread.currentThread() instanceof WorkerThread) && runningStep.get() == null) {
            return null;
        }
        // When several grids of the level hold the chunk, the first one found wins, and the set
        // has no fixed order. A chunk below the wanted status is passed over for the next grid.
        for (InMemoryChunkGrid grid : activeGrids) {
            if (grid.level != level) {
                continue;
            }
            ProtoChunk chunk = grid.getChunk(chunkX, chunkZ);
            if (chunk != null && chunk.getStatus().isOrAfter(status)) {
                return chunk;
            }
        }
        return null;
    }

    /** Whether a core chunk gets decorated in this run. All of them by default. */
    private ChunkAreaFilter area = (chunkX, chunkZ) -> true;

    /** The core positions in the area, computed once. */
    private long[] corePositions;

    /** The standoff ring: decorated here as well. Set with {@link #setRing}. */
    private LongSet ring = LongSets.EMPTY_SET;

    private boolean outsideUnlit;

    /** Chunks outside the area that are still lit. */
    private LongSet litOutside = LongSets.EMPTY_SET;

    /** The light captured for chunks outside the area. */
    private volatile Map<Long, GridLight.ChunkLight> outsideLight = Map.of();

    /** Chunks whose light gets re-run. */
    private LongSet relight = LongSets.EMPTY_SET;

    /** Block data for that re-run, by chunk. */
    private Map<Long, SeamWrites.Final> lightRing = Map.of();

    private LongSet lightRingDark = LongSets.EMPTY_SET;

    /** The out of grid chunks to be lit alongside. */
    private LongSet relightOutside = LongSets.EMPTY_SET;

    /** The light the re-run produced. */
    private volatile Map<Long, GridLight.ChunkLight> relit = Map.of();

    /** The core area. */
    private final int coreMinChunkX;
    private final int coreMinChunkZ;
    private final int coreChunksX;
    private final int coreChunksZ;

    /** The whole grid area, core and padding. */
    private final int gridMinChunkX;
    private final int gridMinChunkZ;
    private final int gridChunksX;
    private final int gridChunksZ;

    /** The grid's chunks, indexed X first, then Z. */
    private ProtoChunk[][] chunks;
    private final ServerLevel level;
    private final LevelHeightAccessor heights;
    private final ChunkGenerator generator;
    private final StructureTemplateManager templateManager;
    private final ThreadedLevelLightEngine lightEngine;

    /** The generation steps. */
    private final ChunkSteps steps;

    /** Whether to run terrain generation as a fused BIOMES -> NOISE -> SURFACE sequence per chunk. */
    private final boolean fusedTerrain;

    /** Whether to parallelize stages that support it. */
    private final boolean parallelSteps;

    /**
     * Whether the feature placement steps themselves fan out over the pool.
     */
    private boolean parallelFeatures;

    /**
     * The chunks terrain is generated in, or null for the whole terrain box.
     */
    private volatile LongSet needed;

    /**
     * The needed chunks expected to come from saved data. {@link #savedExpected} is their count, used for diagnostics.
     */
    private LongSet expectSaved = LongSets.EMPTY_SET;

    /** The saved chunks adopted into the grid. */
    private final LongSet adopted = new LongOpenHashSet();

    private int savedExpected;

    /** Counts the chunks whose terrain was made after all. */
    private int terrainMadeLate;

    /** Counts the skipped disk blending queries and the worker time of the terrain steps,
     * see {@link #getTerrainDiagnostics()}. */
    private final LongAdder skippedBlendingScans = new LongAdder();
    private final LongAdder terrainSetupNanos = new LongAdder();
    private final LongAdder biomeNanos = new LongAdder();
    private final LongAdder noiseNanos = new LongAdder();
    private final LongAdder surfaceNanos = new LongAdder();
    private final LongAdder terrainChunks = new LongAdder();

    /** Shared surface level tables (see {@link SharedSurfaceLevels}). */
    private SharedSurfaceLevels surfaceLevels;

    /** Worker time spent serializing and compressing. Counted during {@link #encodeForSaving}. */
    private final LongAdder encodeNanos = new LongAdder();
    private final LongAdder encodedChunks = new LongAdder();

    /** Mobs placed during the SPAWN step. */
    private final LongAdder spawnedEntities = new LongAdder();

    public ServerLevel getLevel() {
        return level;
    }

    /** True if this chunk is inside this grid. */
    public boolean isInsideGrid(int chunkX, int chunkZ) {
        int gx = chunkX - gridMinChunkX;
        int gz = chunkZ - gridMinChunkZ;
        return (gx >= 0 && gx < gridChunksX && gz >= 0 && gz < gridChunksZ);
    }

    /**
     * Whether a region cache holds only this grid's own chunks or its fallbacks.
     */
    public boolean ownsRegionCache(List<ChunkAccess> cache) {
        // An empty cache or a disposed grid owns nothing.
        if (cache.isEmpty() || chunks == null) {
            return false;
        }
        for (ChunkAccess chunk : cache) {
            ChunkPos pos = chunk.getPos();
            ChunkAccess owned = getChunk(pos.x, pos.z);
            if (owned == null) {
                owned = fallbackChunks.get(pos.toLong());
            }
            // Compared by identity, not equality: a cache holding another chunk object at the same
            // position is not this grid's.
            if (chunk != owned) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the blending scan for a region cache can be skipped, as decided by {@link FreshChunkBlending}.
     */
    public boolean canSkipBlendingScan(List<ChunkAccess> regionCache, ChunkPos center, int radius) {
        boolean fresh = chunks != null
            && FreshChunkBlending.canSkip(regionCache, center, radius,
                (chunkX, chunkZ) -> {
                    ChunkAccess chunk = getChunk(chunkX, chunkZ);
                    return chunk != null ? chunk : fallbackChunks.get(ChunkPos.asLong(chunkX, chunkZ));
                });

        // Counted only when the scan is actually skipped.
        if (fresh) {
            skippedBlendingScans.increment();
        }
        return fresh;
    }

    /**
     * The worker time per chunk spent in each terrain step.
     */
    public String getTerrainDiagnostics() {
        long count = terrainChunks.sum();
        if (count == 0) {
            return "Stage 2 used Minecraft's per-status pipeline | Skipped disk blending queries: "
                + skippedBlendingScans.sum();
        }

        // Nanoseconds over count * 1e6 give milliseconds per chunk: 5e9 ns over 1000 chunks is
        // 5.00 ms.
        double divisor = count * 1e6;
        return String.format(Locale.ROOT,
            "Stage 2 worker time/chunk: setup=%.2fms, biomes=%.2fms, noise=%.2fms, surface=%.2fms"
                + " | Skipped disk blending queries: %d",
            terrainSetupNanos.sum() / divisor,
            biomeNanos.sum() / divisor,
            noiseNanos.sum() / divisor,
            surfaceNanos.sum() / divisor,
            skippedBlendingScans.sum());
    }

    /**
     * Like getChunk(worldChunkX, worldChunkZ) but never null: outside the grid, a FULL placeholder chunk is made once
     * per position and kept.
     */
    public ChunkAccess getChunkOrFallback(int worldChunkX, int worldChunkZ) {
        ProtoChunk c = getChunk(worldChunkX, worldChunkZ);
        if (c != null) {
            return c;
        }
        long key = ChunkPos.asLong(worldChunkX, worldChunkZ);
        // computeIfAbsent on the concurrent map makes one fallback per position even when threads
        // race for it. The fallback lives until dispose.
        return fallbackChunks.computeIfAbsent(key, k -> {
            ProtoChunk fallback = new ProtoChunk(
                new ChunkPos(worldChunkX, worldChunkZ),
                UpgradeData.EMPTY, heights,
                level.registryAccess().registryOrThrow(Registries.BIOME), null);
            fallback.setStatus(ChunkStatus.FULL);
            return fallback;
        });
    }

    private final Map<Long, ProtoChunk> fallbackChunks = new ConcurrentHashMap<>();

    /**
     * Creates empty proto chunks for the core and its padding.
     */
    public InMemoryChunkGrid(ServerLevel level, int minBlockX, int minBlockZ, int coreChunksX, int coreChunksZ,
                             boolean fusedTerrain, boolean parallelSteps) {
        this.level = level;
        this.heights = LevelHeightAccessor.create(level.getMinBuildHeight(), level.getHeight());
        this.generator = level.getChunkSource().getGenerator();
        this.templateManager = level.getStructureManager();
        this.lightEngine = level.getChunkSource().getLightEngine();
        this.steps = ChunkSteps.of(level, generator, templateManager, lightEngine);
        this.fusedTerrain = fusedTerrain;
        this.parallelSteps = parallelSteps;
        this.parallelFeatures = parallelSteps;

        // floorDiv puts negative block coordinates in the right chunk: -1 and -16 give chunk -1,
        // while -17 gives -2.
        this.coreMinChunkX = Math.floorDiv(minBlockX, 16);
        this.coreMinChunkZ = Math.floorDiv(minBlockZ, 16);
        this.coreChunksX = coreChunksX;
        this.coreChunksZ = coreChunksZ;

        this.gridMinChunkX = coreMinChunkX - PADDING;
        this.gridMinChunkZ = coreMinChunkZ - PADDING;
        // A 32 by 32 core makes a 50 by 50 grid of 2500 chunks.
        this.gridChunksX = this.coreChunksX + PADDING * 2;
        this.gridChunksZ = this.coreChunksZ + PADDING * 2;

        this.chunks = new ProtoChunk[gridChunksX][gridChunksZ];
        Registry<Biome> biomeRegistry = level.registryAccess().registryOrThrow(Registries.BIOME);
        for (int gx = 0; gx < gridChunksX; gx++) {
            for (int gz = 0; gz < gridChunksZ; gz++) {
                int worldChunkX = gridMinChunkX + gx;
                int worldChunkZ = gridMinChunkZ + gz;
                chunks[gx][gz] = new ProtoChunk(
                    new ChunkPos(worldChunkX, worldChunkZ),
                    UpgradeData.EMPTY,
                    heights,
                    biomeRegistry, null);
            }
        }
    }

    /**
     * Get the grid chunk at the given world chunk coordinates, or null if it's outside the grid bounds.
     */
    public ProtoChunk getChunk(int worldChunkX, int worldChunkZ) {
        int gx = worldChunkX - gridMinChunkX;
        int gz = worldChunkZ - gridMinChunkZ;
        return (gx >= 0 && gx < gridChunksX && gz >= 0 && gz < gridChunksZ && chunks != null) ? chunks[gx][gz] : null;
    }

    /**
     * The chunk and its neighborhood within {@code radius}, row by row. Throws if any neighbor is outside the grid.
     */
    public List<ChunkAccess> getNeighborhoodCache(int worldChunkX, int worldChunkZ, int radius) {
        // Z is the outer loop, so the entry for (dx, dz) sits at (dz + r) * (2r + 1) + (dx + r).
        // Radius 8 gives 289 entries.
        int size = (2 * radius + 1) * (2 * radius + 1);
        List<ChunkAccess> cache = new ArrayList<>(size);
        for (int cz = worldChunkZ - radius; cz <= worldChunkZ + radius; cz++) {
            for (int cx = worldChunkX - radius; cx <= worldChunkX + radius; cx++) {
                ProtoChunk c = getChunk(cx, cz);
                if (c == null) {
                    throw new IllegalStateException(String.format(
                        "Missing neighbor chunk at [%d, %d] in grid cache", cx, cz));
                }
                cache.add(c);
            }
        }
        return cache;
    }

    /**
     * The wanted radius, clipped to the distance from the given chunk to the grid border.
     */
    private int radiusInGrid(int worldChunkX, int worldChunkZ, int wanted) {
        int gx = worldChunkX - gridMinChunkX;
        int gz = worldChunkZ - gridMinChunkZ;
        // Distance to the nearest border: a chunk on the grid edge gets radius 0, and one two
        // columns in gets at most 2.
        return Math.min(wanted, Math.min(Math.min(gx, gridChunksX - 1 - gx), Math.min(gz, gridChunksZ - 1 - gz)));
    }

    /** The total number of chunks in the grid: core and padding. */
    public int getGridTotalChunks() {
        return gridChunksX * gridChunksZ;
    }

    /** The core plus its one-chunk terrain halo. */
    public int getPaddedChunksCount() {
        // Matches the terrain box: a 32 by 32 core gives 34 by 34 = 1156.
        return (coreChunksX + TERRAIN_HALO * 2) * (coreChunksZ + TERRAIN_HALO * 2);
    }

    /**
     * How many chunks the terrain stages cover.
     */
    public int getTerrainStageChunks() {
        LongSet used = needed;
        return used == null ? getPaddedChunksCount() : used.size();
    }

    /**
     * How many chunks the carvers run on: the terrain chunks without the ones expected from saved data.
     */
    public int getCarverStageChunks() {
        LongSet used = needed;
        // The saved chunks are left out, since carvers do not run on them.
        return used == null ? getPaddedChunksCount() : used.size() - savedExpected;
    }

    /**
     * How much of the padded area had terrain generated. Empty when all of it did and nothing was expected from
     * saved chunks.
     */
    public String getTerrainNeedDiagnostics() {
        LongSet used = needed;
        if (used == null || (used.size() == getPaddedChunksCount() && savedExpected == 0)) {
            return "";
        }
        return String.format(Locale.ROOT,
            "Terrain where needed: %d of %d chunks, %d more from saved chunks%s",
            used.size() - savedExpected, getPaddedChunksCount(), savedExpected,
            terrainMadeLate == 0 ? "" : " (" + terrainMadeLate + " made after all)");
    }

    /** The structure work: starts across the grid, references across the padded area. */
    public int getStructureStageChunks() {
        // Starts run over the whole grid and references over the padded area, so a 32 by 32 core
        // gives 2500 + 1156 = 3656.
        return getGridTotalChunks() + getPaddedChunksCount();
    }

    /** Number of chunks in the core region. */
    public int getCoreTotalChunks() {
        long[] positions = corePositions;
        // Uses the cached array when there is one, avoiding the clone that getCorePositions makes.
        return positions != null ? positions.length : getCorePositions().length;
    }

    /**
     * Restrict decoration to the core chunks the filter takes.
     *
     * @param area the filter of core chunks to decorate
     */
    void setArea(ChunkAreaFilter area) {
        this.area = area;
        // Dropped so the positions are recomputed with the new filter.
        this.corePositions = null;
    }

    /**
     * The chunks decorated around the area as well.
     */
    void setRing(LongSet chunks) {
        this.ring = chunks;
    }

    /** The ring positions. */
    public long[] getRingPositions() {
        return ring.toLongArray();
    }

    /** What features are decorated: the core first, then the ring. */
    private long[] getFeaturePositions() {
        long[] core = getCorePositions();
        if (ring.isEmpty()) {
            return core;
        }
        // Core first, then the ring, in the ring set's iteration order.
        long[] all = Arrays.copyOf(core, core.length + ring.size());
        int index = core.length;
        for (long pos : ring) {
            all[index++] = pos;
        }
        return all;
    }

    /** Features are decorated in the core and the ring. */
    public int getFeatureStageChunks() {
        return getCoreTotalChunks() + ring.size();
    }

    /**
     * Whether a chunk gets decorated: inside the area, or on the ring around it.
     */
    private boolean placesFeatures(int chunkX, int chunkZ) {
        return area.contains(chunkX, chunkZ) || ring.contains(ChunkPos.asLong(chunkX, chunkZ));
    }

    /**
     * Leave chunks outside the area unlit, except the given ones.
     *
     * @param litOutside chunks outside the area that are lit anyway
     */
    void setOutsideUnlit(LongSet litOutside) {
        this.outsideUnlit = true;
        this.litOutside = litOutside;
    }

    /**
     * Whether the grid leaves this chunk unlit.
     */
    private boolean dark(int chunkX, int chunkZ) {
        // A chunk is dark only when the outside is left unlit, it lies outside the area, and it is
        // not among the chunks lit anyway.
        return outsideUnlit && !area.contains(chunkX, chunkZ) && !litOutside.contains(ChunkPos.asLong(chunkX, chunkZ));
    }

    /**
     * Set the chunks whose light gets re-run, with the block data around them.
     */
    void setSeamRelight(LongSet relight, Map<Long, SeamWrites.Final> ring, LongSet dark) {
        this.relight = relight;
        this.lightRing = ring;
        this.lightRingDark = dark;
    }

    /**
     * Extend the light re-run.
     *
     * @param inGrid  grid chunks to re-run
     * @param targets chunks outside the grid to re-run, with their block data
     * @param ring    block data of the chunks around them
     * @param dark    chunks among those that stay unlit
     */
    void addSeamRelight(LongSet inGrid, Map<Long, SeamWrites.Final> targets,
                        Map<Long, SeamWrites.Final> ring, LongSet dark) {
        // New sets and maps are built and swapped in, so sets handed out earlier are not changed.
        LongOpenHashSet all = new LongOpenHashSet(relight);
        all.addAll(inGrid);
        all.addAll(targets.keySet());
        Map<Long, SeamWrites.Final> blocks = new HashMap<>(lightRing);
        blocks.putAll(ring);
        // targets go in last, so a target's own block data wins over ring data for the same chunk.
        blocks.putAll(targets);
        LongOpenHashSet darkNow = new LongOpenHashSet(lightRingDark);
        darkNow.addAll(dark);
        LongOpenHashSet outside = new LongOpenHashSet(relightOutside);
        outside.addAll(targets.keySet());
        this.relight = all;
        this.lightRing = blocks;
        this.lightRingDark = darkNow;
        this.relightOutside = outside;
    }

    /**
     * Whether block data for the light re-run is known for this chunk.
     */
    boolean hasLightBlocks(long packed) {
        return lightRing.containsKey(packed);
    }

    /** Whether a chunk gets its light re-run. */
    boolean isRelit(long packed) {
        return relight.contains(packed);
    }

    /** What the relight pass produced. */
    Map<Long, GridLight.ChunkLight> getRelit() {
        return relit;
    }

    private static GridLight.ChunkLight copyOf(GridLight.ChunkLight light) {
        DataLayer[] block = new DataLayer[light.block().length];
        DataLayer[] sky = new DataLayer[light.sky().length];
        for (int i = 0; i < block.length; i++) {
            // Deep copies of every layer; null sections stay null. block and sky are indexed
            // together, so they are expected to have the same length.
            block[i] = light.block()[i] == null ? null : light.block()[i].copy();
            sky[i] = light.sky()[i] == null ? null : light.sky()[i].copy();
        }
        return new GridLight.ChunkLight(light.chunk(), block, sky);
    }

    /** The light captured for chunks outside the area. */
    Map<Long, GridLight.ChunkLight> getOutsideLight() {
        return outsideLight;
    }

    public long[] getCorePositions() {
        long[] positions = corePositions;
        if (positions == null) {
            LongArrayList inArea = new LongArrayList(coreChunksX * coreChunksZ);
            for (int cx = coreMinChunkX; cx < coreMinChunkX + coreChunksX; cx++) {
                for (int cz = coreMinChunkZ; cz < coreMinChunkZ + coreChunksZ; cz++) {
                    if (area.contains(cx, cz)) {
                        inArea.add(ChunkPos.asLong(cx, cz));
                    }
                }
            }
            positions = inArea.toLongArray();
            corePositions = positions;
        }
        // Returns a clone, so callers cannot change the cached array.
        return positions.clone();
    }

    /**
     * Switch feature steps between fanning out over the pool and running inline. Only takes effect when parallel
     * steps are on.
     */
    public void setParallelFeatures(boolean parallel) {
        // Turning it on has no effect while parallel steps are off.
        this.parallelFeatures = parallel && this.parallelSteps;
    }

    /**
     * Run a generation step for the given chunk neighborhood, on the pool when parallel steps are on.
     */
    private CompletableFuture<?> generateOnPool(ChunkStatus status, ExecutorService workerPool, List<ChunkAccess> cache) {
        return generateOnPool(status, workerPool, cache, parallelSteps);
    }

    /**
     * @param parallel whether the step is submitted to the pool; otherwise it is started on this thread as a grid step
     */
    private CompletableFuture<?> generateOnPool(ChunkStatus status, ExecutorService workerPool,
                                                List<ChunkAccess> cache, boolean parallel) {
        if (!parallel) {
            return asGridStep(() -> placing(status, () ->
                steps.generate(status, workerPool, cache)));
        }
        // supplyAsync yields the step's own future, and thenCompose makes the result wait for that
        // future to finish.
        return CompletableFuture.supplyAsync(() -> placing(status, () ->
            steps.generate(status, workerPool, cache)), workerPool)
            .thenCompose(Function.identity());
    }

    private static <T> T asGridStep(Supplier<T> step) {
        // Nested grid steps leave the mark to the outermost one, so an inner step returning does
        // not clear it for the outer one.
        boolean outermost = runningStep.get() == null;
        if (outermost) {
            runningStep.set(Boolean.TRUE);
        }
        try {
            return step.get();
        } finally {
            if (outermost) {
                runningStep.remove();
            }
        }
    }

    /**
     * Build every chunk as one chain: its biome work waits only for the start work around it, rather than for the whole
     * start layer.
     */
    static volatile boolean pipelinedHead =
        Boolean.parseBoolean(System.getProperty("fastpregen.pipelinedHead", "true"));

    /** Side length of the blocks of structure starts that reference steps wait on. */
    private static final int START_GROUP = STRUCTURE_REFERENCE_RANGE;

    /**
     * Chunk chains: the structures, the references after them, the fused terrain and the carvers of all chunks as one
     * task graph.
     */
    private Head head;

    private final class Head {
        final List<CompletableFuture<?>> structures = new ArrayList<>();
        final List<CompletableFuture<?>> terrain = new ArrayList<>();
        final List<CompletableFuture<?>> carvers = new ArrayList<>();

        /** Everything the head submitted, for cancellation. */
        final List<CompletableFuture<?>> all = new ArrayList<>();
        final ExecutorService pool;
        final NoiseBasedChunkGeneratorInvoker invoker;
        final RandomState randomState;
        final StructureManager structureManager;
        final NoiseSettings noiseSettings;

        final CompletableFuture<?>[][] starts;
        final CompletableFuture<?>[][] references;
        final CompletableFuture<?>[][] biomes;
        final CompletableFuture<?>[][] shaped;
        final CompletableFuture<?>[][] carved;
        final TerrainRegion[][] regions;

        /** Stop every step from running, so a dropped batch gets out of the pool. */
        volatile boolean cancelled;

        boolean cornersOpen;

        Head(ExecutorService pool, NoiseBasedChunkGenerator noiseGen) {
            this.pool = pool;
            this.starts = new CompletableFuture[gridChunksX][gridChunksZ];
            this.references = new CompletableFuture[gridChunksX][gridChunksZ];
            this.biomes = new CompletableFuture[gridChunksX][gridChunksZ];
            this.shaped = new CompletableFuture[gridChunksX][gridChunksZ];
            this.carved = new CompletableFuture[gridChunksX][gridChunksZ];
            this.regions = new TerrainRegion[gridChunksX][gridChunksZ];
            this.invoker = (NoiseBasedChunkGeneratorInvoker) noiseGen;
            this.randomState = level.getChunkSource().randomState();
            this.structureManager = level.structureManager();
            this.noiseSettings = noiseGen.generatorSettings().value().noiseSettings();
        }

        /** Run the step in the pool once {@code after} is done, or right away if it is null, and record it. */
        CompletableFuture<?> step(ExecutorService pool, CompletableFuture<?> after, Runnable step) {
            // The check runs when the step is picked up, not when it is queued. After
            // cancellation, every queued step therefore fails fast with CancellationException, and
            // its dependents complete exceptionally instead of running.
            Runnable guarded = () -> {
                if (cancelled) {
                    throw new CancellationException(
                        "The batch was dropped");
                }
                step.run();
            };
            CompletableFuture<?> future = after == null
                ? CompletableFuture.runAsync(guarded, pool)
                : after.thenRunAsync(guarded, pool);
            all.add(future);
            return future;
        }

        CompletableFuture<?> biomes(int x, int z) {
            int gx = x - gridMinChunkX;
            int gz = z - gridMinChunkZ;
            // Memoized per chunk: the chains of several neighbors ask for the same biomes step,
            // and it must be submitted only once.
            if (biomes[gx][gz] != null) {
                return biomes[gx][gz];
            }
            ProtoChunk chunk = chunks[gx][gz];
            // Chunks outside the terrain box have no reference step, so their biomes wait only for
            // their own start.
            CompletableFuture<?> ready = references[gx][gz] != null
                ? references[gx][gz] : starts[gx][gz];
            CompletableFuture<?> step = step(pool, ready, () -> {
                try (TerrainGenerationContext ignored = TerrainGenerationContext.enter()) {
                    long partStart = System.nanoTime();

                    // The region spans SURFACE's range, clipped to the grid.
                    List<ChunkAccess> cache = getNeighborhoodCache(x, z,
                        radiusInGrid(x, z, ChunkStatus.SURFACE.getRange()));
                    WorldGenRegion region = new WorldGenRegion(level, cache, ChunkStatus.SURFACE, 0);
                    TerrainRegion terrain = new TerrainRegion(Blender.of(region),
                        structureManager.forWorldGenRegion(region));
                    // The noise step of this chunk reads the region back from here, so it must run
                    // after this step. Its own biomes future is always among its dependencies,
                    // which guarantees that.
                    regions[gx][gz] = terrain;
                    terrainSetupNanos.add(System.nanoTime() - partStart);

                    partStart = System.nanoTime();

                    invoker.callDoCreateBiomes(terrain.blender(), randomState,
                        terrain.structureManager(), chunk);
                    chunk.setStatus(ChunkStatus.BIOMES);
                    biomeNanos.add(System.nanoTime() - partStart);
                }
            });
            this.biomes[gx][gz] = step;

            return step;
        }

        CompletableFuture<?> shaped(int x, int z) {
            int gx = x - gridMinChunkX;
            int gz = z - gridMinChunkZ;
            if (shaped[gx][gz] != null) {
                return shaped[gx][gz];
            }
            ProtoChunk chunk = chunks[gx][gz];
            List<CompletableFuture<?>> neighbors = new ArrayList<>(9);
            if (neighborBiomes()) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        // Neighbor biomes are awaited only where a biomes step can exist: inside
                        // the terrain box, widened by one when the steps need neighbor biomes. The
                        // chunk itself always lies inside, so its own biomes step is always
                        // included.
                        if (x + dx >= terrainMinX() - (steps.needsNeighborBiomes() ? 1 : 0) &&
                            x + dx <= terrainMaxX() + (steps.needsNeighborBiomes() ? 1 : 0) &&
                            z + dz >= terrainMinZ() - (steps.needsNeighborBiomes() ? 1 : 0) &&
                            z + dz <= terrainMaxZ() + (steps.needsNeighborBiomes() ? 1 : 0) ) {
                            neighbors.add(biomes(x + dx, z + dz));
                        }
                    }
                }
            } else {
                neighbors.add(biomes(x, z));
            }
            CompletableFuture<?> step = step(pool, CompletableFuture.allOf(neighbors.toArray(new CompletableFuture[0])), () -> {
                try (TerrainGenerationContext ignored = TerrainGenerationContext.enter()) {
                    TerrainRegion terrain = regions[gx][gz];

                    NoiseSettings clamped = noiseSettings.clampToHeightAccessor(
                        chunk.getHeightAccessorForGeneration());
                    // With minY -64, height 384 and cells 8 high, this gives minCellY -8 and 48
                    // cells. floorDiv rounds a negative minY down rather than toward zero.
                    int minCellY = Mth.floorDiv(clamped.minY(), clamped.getCellHeight());
                    int cellCountY = Mth.floorDiv(clamped.height(), clamped.getCellHeight());
                    long partStart = System.nanoTime();
                    invoker.callDoFill(terrain.blender(), terrain.structureManager(),
                        randomState, chunk, minCellY, cellCountY);
                    chunk.setStatus(ChunkStatus.NOISE);
                    noiseNanos.add(System.nanoTime() - partStart);

                    partStart = System.nanoTime();

                    // Unlike the biomes region, this cache is not clipped and throws if the
                    // neighborhood leaves the grid. The edge of the terrain box lies 8 chunks in
                    // from the grid border.
                    steps.generate(ChunkStatus.SURFACE, pool,
                        getNeighborhoodCache(x, z, ChunkStatus.SURFACE.getRange())).join();
                    surfaceNanos.add(System.nanoTime() - partStart);
                    terrainChunks.increment();
                }
            });
            terrain.add(step);
            shaped[gx][gz] = step;

            return step;
        }

        CompletableFuture<?> carved(int x, int z) {
            int gx = x - gridMinChunkX;
            int gz = z - gridMinChunkZ;
            if (carved[gx][gz] != null) {
                return carved[gx][gz];
            }
            // Carvers depend only on this chunk's own terrain step.
            CompletableFuture<?> step = step(pool, shaped(x, z),
                () -> steps.generate(ChunkStatus.CARVERS, pool,
                    getNeighborhoodCache(x, z, ChunkStatus.CARVERS.getRange())).join());
            carvers.add(step);
            carved[gx][gz] = step;
            return step;
        }

        /**
         * Close the shared corners opened for this head, once.
         */
        synchronized void closeCorners() {
            // Guarded by the flag and synchronized, because both the terrain layer's finally and
            // cancelHead call it and the corners must be closed only once.
            if (cornersOpen) {
                cornersOpen = false;
                SharedCorners.close(randomState);
            }
        }
    }

    /** Whether the noise step waits for the biomes of neighboring chunks. */
    private boolean neighborBiomes() {
        return steps.needsNeighborBiomes() || biomesBeforeSurface;
    }

    /** Whether the structure and terrain stages run as chunk chains. */
    private boolean chained() {
        return pipelinedHead && parallelSteps && fusedTerrain
            && generator instanceof NoiseBasedChunkGenerator;
    }

    /**
     * Whether terrain is only generated where it is needed. Only applies when the stages run as chunk chains.
     */
    static volatile boolean terrainWhereNeeded =
        Boolean.parseBoolean(System.getProperty("fastpregen.terrainWhereNeeded", "true"));

    /**
     * Generate terrain only around the chunks that are generated.
     */
    void setTerrainNeed(LongSet generate, LongPredicate savedLikely) {
        setTerrainNeed(generate, savedLikely, true);
    }

    /**
     * @param needsNeighbors whether the ring of chunks around each generated chunk needs terrain too
     */
    void setTerrainNeed(LongSet generate, LongPredicate savedLikely, boolean needsNeighbors) {
        setTerrainNeed(generate, LongSets.EMPTY_SET, savedLikely, needsNeighbors);
    }

    /**
     * Like the others, with {@code finished} chunks whose surroundings need terrain too although they are not
     * generated themselves. Needed chunks that are not generated and {@code savedLikely} accepts are expected from
     * saved data.
     */
    void setTerrainNeed(LongSet generate, LongSet finished, LongPredicate savedLikely, boolean needsNeighbors) {
        // Without this the needed set stays null, which means the whole terrain box.
        if (!terrainWhereNeeded || !chained()) {
            return;
        }
        // When neighbors are needed, each worked chunk claims the 3x3 around it. One generated
        // chunk in the middle of the box needs 9 terrain chunks, and claims outside the terrain
        // box are dropped.
        int reach = needsNeighbors ? TERRAIN_HALO : 0;
        LongOpenHashSet used = new LongOpenHashSet(generate.size() * 2);
        LongOpenHashSet worked = new LongOpenHashSet(generate);
        worked.addAll(finished);
        for (long pos : worked) {
            int x = ChunkPos.getX(pos);
            int z = ChunkPos.getZ(pos);
            for (int dz = -reach; dz <= reach; dz++) {
                for (int dx = -reach; dx <= reach; dx++) {
                    if (inTerrainBox(x + dx, z + dz)) {
                        used.add(ChunkPos.asLong(x + dx, z + dz));
                    }
                }
            }
        }
        LongOpenHashSet saved = new LongOpenHashSet();
        for (long pos : used) {
            // Only chunks that are needed but not generated here can come from saved data. The
            // predicate is a guess, and completeTerrain makes up for chunks that do not arrive.
            if (!generate.contains(pos) && savedLikely.test(pos)) {
                saved.add(pos);
            }
        }
        this.expectSaved = saved;
        this.savedExpected = saved.size();
        this.needed = used;
    }

    /**
     * Make terrain for the chunks expected from saved data that were not adopted after all. Blocks until they are done.
     */
    public void completeTerrain(ExecutorService workerPool) {
        Head head = this.head;
        LongSet expected = expectSaved;
        if (head == null || expected.isEmpty()) {
            return;
        }
        // Cleared before scheduling, so a second call does nothing. carved() is memoized, so
        // chunks already scheduled are not submitted twice.
        expectSaved = LongSets.EMPTY_SET;
        List<CompletableFuture<?>> late = new ArrayList<>();
        for (long pos : expected) {
            // Only the expected chunks that were not adopted get their terrain made after all.
            if (!adopted.contains(pos)) {
                late.add(head.carved(ChunkPos.getX(pos), ChunkPos.getZ(pos)));
            }
        }
        if (late.isEmpty()) {
            return;
        }
        this.terrainMadeLate += late.size();
        awaitHead(late, null);
    }

    /**
     * Before the features stage on a chained head: finish missing terrain, skip feature chunks without terrain, and
     * carve every chunk around a feature chunk that is neither adopted nor carved yet.
     */
    private void prepareFeatureInputs(ExecutorService workerPool) {
        Head head = this.head;
        LongSet used = needed;
        if (head == null || used == null) {
            return;
        }
        completeTerrain(workerPool);
        LongOpenHashSet skip = null;
        List<CompletableFuture<?>> late = new ArrayList<>();
        for (long packed : getFeaturePositions()) {
            if (featureSkip.contains(packed)) {
                continue;
            }
            // A feature chunk without terrain is added to the skip set rather than generated late.
            if (!used.contains(packed)) {
                if (skip == null) {
                    // Copied rather than added to, so the set passed to setFeatureSkip is never
                    // changed here.
                    skip = new LongOpenHashSet(featureSkip);
                }
                skip.add(packed);
                continue;
            }
            int cx = ChunkPos.getX(packed);
            int cz = ChunkPos.getZ(packed);
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = cx + dx;
                    int nz = cz + dz;
                    // Neighbors a feature chunk reads that are neither adopted nor already
                    // scheduled are carved now. The null check keeps a chunk from being counted as
                    // late twice.
                    if (inTerrainBox(nx, nz) && !adopted.contains(ChunkPos.asLong(nx, nz))
                        && head.carved[nx - gridMinChunkX][nz - gridMinChunkZ] == null) {
                        late.add(head.carved(nx, nz));
                    }
                }
            }
        }
        if (skip != null) {
            this.featureSkip = skip;
        }
        if (late.isEmpty()) {
            return;
        }
        this.terrainMadeLate += late.size();
        awaitHead(late, null);
    }

    /**
     * Start the chunk chains: structure starts for the whole grid, references for the terrain box once the starts
     * around them are done, then biomes, terrain and carvers where terrain is needed. Chunks expected from saved data
     * only get biomes.
     */
    private Head startHead(ExecutorService workerPool, NoiseBasedChunkGenerator noiseGen) {
        Head head = new Head(workerPool, noiseGen);

        int minX = terrainMinX();
        int maxX = terrainMaxX();
        int minZ = terrainMinZ();
        int maxZ = terrainMaxZ();
        // Opened before any step is queued; closeCorners closes it exactly once.
        SharedCorners.open(head.randomState);
        head.cornersOpen = true;

        CompletableFuture<?>[][] starts = head.starts;
        for (int gx = 0; gx < gridChunksX; gx++) {
            for (int gz = 0; gz < gridChunksZ; gz++) {
                ProtoChunk chunk = chunks[gx][gz];
                boolean terrainChunk = inTerrainBox(gridMinChunkX + gx, gridMinChunkZ + gz);

                starts[gx][gz] = head.step(workerPool, null, () -> {
                    steps.generate(ChunkStatus.STRUCTURE_STARTS, workerPool, List.of(chunk)).join();
                    // Chunks outside the terrain box get no reference step of their own.
                    if (!terrainChunk && !chunk.getStatus().isOrAfter(ChunkStatus.STRUCTURE_REFERENCES)) {
                        chunk.setStatus(ChunkStatus.STRUCTURE_REFERENCES);
                    }
                });
                head.structures.add(starts[gx][gz]);
            }
        }

        // Rounds up so that a partial block at the far edge still gets a group. 50 columns give
        // (50 + 7) / 8 = 7 groups, and the last one covers only columns 48 and 49.
        int groupsX = (gridChunksX + START_GROUP - 1) / START_GROUP;
        int groupsZ = (gridChunksZ + START_GROUP - 1) / START_GROUP;
        CompletableFuture<?>[][] groups = new CompletableFuture[groupsX][groupsZ];
        for (int bx = 0; bx < groupsX; bx++) {
            for (int bz = 0; bz < groupsZ; bz++) {
                List<CompletableFuture<?>> members = new ArrayList<>(START_GROUP * START_GROUP);
                for (int gx = bx * START_GROUP; gx < Math.min(gridChunksX, (bx + 1) * START_GROUP); gx++) {
                    for (int gz = bz * START_GROUP; gz < Math.min(gridChunksZ, (bz + 1) * START_GROUP); gz++) {
                        members.add(starts[gx][gz]);
                    }
                }
                groups[bx][bz] = CompletableFuture.allOf(members.toArray(new CompletableFuture[0]));
            }
        }

        CompletableFuture<?>[][] references = head.references;
        for (int cz = minZ; cz <= maxZ; cz++) {
            for (int cx = minX; cx <= maxX; cx++) {
                int x = cx;
                int z = cz;
                int gx = cx - gridMinChunkX;
                int gz = cz - gridMinChunkZ;
                List<CompletableFuture<?>> needed = new ArrayList<>(9);
                // The padding of 9 is the reference reach of 8 plus the one-chunk terrain halo,
                // and that keeps these group indices inside the array. With a 32-chunk core the
                // grid is 50 wide and terrain columns run from gx 8 to 41. So bx runs from (8 - 8)
                // / 8 = 0 up to (41 + 8) / 8 = 6, the last of the 7 groups. The reach spans at
                // most three groups per axis, hence the capacity of 9.
                for (int bx = (gx - STRUCTURE_REFERENCE_RANGE) / START_GROUP;
                     bx <= (gx + STRUCTURE_REFERENCE_RANGE) / START_GROUP; bx++) {
                    for (int bz = (gz - STRUCTURE_REFERENCE_RANGE) / START_GROUP;
                         bz <= (gz + STRUCTURE_REFERENCE_RANGE) / START_GROUP; bz++) {
                        needed.add(groups[bx][bz]);
                    }
                }
                // A reference step waits only for the start blocks within its 8-chunk reach, not
                // for every start in the grid. So references near one edge can run while starts
                // elsewhere are still going.
                references[gx][gz] = head.step(workerPool, CompletableFuture.allOf(needed.toArray(new CompletableFuture[0])), () ->
                    steps.generate(ChunkStatus.STRUCTURE_REFERENCES, workerPool,
                        getNeighborhoodCache(x, z, STRUCTURE_REFERENCE_RANGE)).join());
                head.structures.add(references[gx][gz]);
            }
        }
        LongSet saved = expectSaved;
        // When the steps need neighbor biomes, the biome loop widens the box by one ring.
        for (int cz = minZ - (steps.needsNeighborBiomes() ? 1:0); cz <= maxZ + (steps.needsNeighborBiomes() ? 1:0); cz++) {
            for (int cx = minX - (steps.needsNeighborBiomes() ? 1:0); cx <= maxX + (steps.needsNeighborBiomes() ? 1:0); cx++) {
                // A chunk gets biomes when it is a terrain chunk itself. When the noise step waits
                // on neighbor biomes, it also gets them if a neighbor generated here needs them.
                // With neighborBiomes() false the inner loop never runs.
                boolean read = isTerrain(cx, cz);
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1 && neighborBiomes(); dx++) {
                        if (isTerrain(cx + dx, cz + dz)
                            && !saved.contains(ChunkPos.asLong(cx + dx, cz + dz))) {
                            read = true;
                        }
                    }
                }
                if (read) {
                    head.biomes(cx, cz);
                }
            }
        }

        for (int cz = minZ; cz <= maxZ; cz++) {
            for (int cx = minX; cx <= maxX; cx++) {
                if (isTerrain(cx, cz)) {
                    // A chunk expected from saved data only gets biomes. Its biomes step still
                    // goes into the terrain list, so the terrain layer waits for it.
                    if (saved.contains(ChunkPos.asLong(cx, cz))) {
                        head.terrain.add(head.biomes(cx, cz));
                    } else {
                        // carved() also schedules the chunk's terrain step through shaped(), and
                        // it records the two in the terrain and carver lists.
                        head.carved(cx, cz);
                    }
                }
            }
        }

        return head;
    }

    /**
     * Wait for the given chain steps, reporting each one as it completes. On failure the rest of the head is
     * cancelled before the failure is rethrown.
     */
    private void awaitHead(List<CompletableFuture<?>> steps, Runnable onChunkDone) {
        if (onChunkDone != null) {
            for (CompletableFuture<?> step : steps) {
                // The callback hangs off each step, so it runs as each one finishes, independent
                // of the wait below.
                step.thenRun(onChunkDone);
            }
        }
        try {
            // join throws a CompletionException or CancellationException, both RuntimeExceptions,
            // so any failing step lands here.
            CompletableFuture.allOf(steps.toArray(new CompletableFuture[0])).join();
        } catch (RuntimeException failure) {
            // The remaining steps are cancelled and awaited before the failure is rethrown. So no
            // step of this head is still running when the caller sees the failure.
            cancelHead();
            throw failure;
        }
    }

    /** Cancel all of the current head's submitted steps and wait for them to complete. */
    private void cancelHead() {
        Head head = this.head;
        if (head == null) {
            return;
        }
        head.cancelled = true;
        try {
            CompletableFuture.allOf(head.all.toArray(new CompletableFuture[0]))
                .handle((done, failure) -> null)
                .join();
        } catch (RuntimeException ignored) {
            // Failures were already reported by whoever waited on them.
        }
        head.closeCorners();
    }

    /**
     * Execute a layer's steps and wait for all of them.
     */
    public void executeLayer(ChunkLayer layer, ExecutorService workerPool, Runnable onChunkDone) {
        if (layer == ChunkLayer.STRUCTURES) {
            // Opened only once per grid, on the structures layer; dispose closes it.
            if (surfaceLevels == null && WorldgenCompat.fastNoiseFillAllowed()) {
                surfaceLevels = SharedSurfaceLevels.open(level.getChunkSource().randomState());
            }

            // Chained: the head also starts terrain and carvers, later layers only wait for them.
            if (pipelinedHead && parallelSteps && fusedTerrain && generator instanceof NoiseBasedChunkGenerator noiseGen) {
                head = startHead(workerPool, noiseGen);
                awaitHead(head.structures, onChunkDone);
                return;
            }

            List<CompletableFuture<?>> futures = new ArrayList<>(gridChunksX * gridChunksZ);
            for (int gx = 0; gx < gridChunksX; gx++) {
                for (int gz = 0; gz < gridChunksZ; gz++) {
                    ProtoChunk chunk = chunks[gx][gz];
                    CompletableFuture<?> f = generateOnPool(ChunkStatus.STRUCTURE_STARTS, workerPool, List.of(chunk));
                    if (onChunkDone != null) {
                        f = f.thenRun(onChunkDone);
                    }
                    futures.add(f);
                }
            }
            // In this path, all starts must finish before any reference step begins.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            futures.clear();

            // References only start once every structure start is done.
            for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
                for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                    List<ChunkAccess> cache = getNeighborhoodCache(cx, cz, STRUCTURE_REFERENCE_RANGE);
                    CompletableFuture<?> f = generateOnPool(ChunkStatus.STRUCTURE_REFERENCES, workerPool, cache);
                    if (onChunkDone != null) {
                        f = f.thenRun(onChunkDone);
                    }
                    futures.add(f);
                }
            }

            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            for (int gx = 0; gx < gridChunksX; gx++) {
                for (int gz = 0; gz < gridChunksZ; gz++) {
                    // Chunks without a reference step of their own still move on to STRUCTURE_REFERENCES.
                    if (!chunks[gx][gz].getStatus().isOrAfter(ChunkStatus.STRUCTURE_REFERENCES)) {
                        chunks[gx][gz].setStatus(ChunkStatus.STRUCTURE_REFERENCES);
                    }
                }
            }
            return;
        }

        int minX = terrainMinX();
        int maxX = terrainMaxX();
        int minZ = terrainMinZ();
        int maxZ = terrainMaxZ();

        // The chained head already scheduled the terrain, so this layer only waits for it. The
        // corners are closed even when a step fails.
        if (head != null && layer == ChunkLayer.TERRAIN_PIPELINE) {
            try {
                awaitHead(head.terrain, onChunkDone);
            } finally {
                head.closeCorners();
            }
            return;
        }

        if (head != null && layer == ChunkLayer.CARVERS) {
            awaitHead(head.carvers, onChunkDone);
            return;
        }

        if (layer == ChunkLayer.TERRAIN_PIPELINE) {
            List<CompletableFuture<?>> futures = new ArrayList<>((maxX - minX + 1) * (maxZ - minZ + 1));
            if (fusedTerrain && generator instanceof NoiseBasedChunkGenerator noiseGen) {
                RandomState randomState = level.getChunkSource().randomState();
                NoiseBasedChunkGeneratorInvoker invoker = (NoiseBasedChunkGeneratorInvoker) noiseGen;
                StructureManager structureManager = level.structureManager();
                NoiseSettings noiseSettings = noiseGen.generatorSettings().value().noiseSettings();

                SharedCorners.open(randomState);

                // ring is 1 when neighbor biomes are needed. It adds a one-chunk border to the
                // arrays and the biomes loop, and ix and iz are offset by it, so index 0 stands
                // for minX - ring.
                int ring = steps.needsNeighborBiomes() ? 1 : 0;
                int sizeX = (maxX - minX + 1 + 2 * ring);
                int sizeZ = (maxZ - minZ + 1 + 2 * ring);
                TerrainRegion[][] regions = new TerrainRegion[sizeX][sizeZ];
                CompletableFuture<?>[][] biomesDone = new CompletableFuture[sizeX][sizeZ];

                // One biomes task per chunk, including the extra ring when neighbor biomes are needed.
                for (int cz = minZ - ring; cz <= maxZ + ring; cz++) {
                    for (int cx = minX - ring; cx <= maxX + ring; cx++) {
                        int x = cx;
                        int z = cz;
                        ProtoChunk chunk = this.getChunk(x, z);
                        // Biomes tasks exist only for positions inside the grid; entries outside
                        // stay null and are not waited for.
                        if (chunk != null) {
                            int ix = x - minX + ring;
                            int iz = z - minZ + ring;
                            CompletableFuture<?> future = CompletableFuture.runAsync(() -> {
                                try (TerrainGenerationContext ignored =
                                         TerrainGenerationContext.enter()) {
                                    long partStart = System.nanoTime();

                                    // The region spans SURFACE's range, clipped to the grid.
                                    List<ChunkAccess> cache = getNeighborhoodCache(x, z,
                                        radiusInGrid(x, z, ChunkStatus.SURFACE.getRange()));
                                    WorldGenRegion region = new WorldGenRegion(level, cache, ChunkStatus.SURFACE, 0);
                                    TerrainRegion terrain = new TerrainRegion(Blender.of(region),
                                        structureManager.forWorldGenRegion(region));
                                    regions[ix][iz] = terrain;
                                    terrainSetupNanos.add(System.nanoTime() - partStart);

                                    partStart = System.nanoTime();

                                    invoker.callDoCreateBiomes(terrain.blender(), randomState,
                                        terrain.structureManager(), chunk);
                                    chunk.setStatus(ChunkStatus.BIOMES);
                                    biomeNanos.add(System.nanoTime() - partStart);
                                }
                            }, workerPool);

                            biomesDone[ix][iz] = future;
                        }
                    }
                }

                for (int cz = minZ; cz <= maxZ; cz++) {
                    for (int cx = minX; cx <= maxX; cx++) {
                        ProtoChunk chunk = this.getChunk(cx, cz);
                        if (chunk != null) {
                            int ix = cx - minX + ring;
                            int iz = cz - minZ + ring;
                            List<CompletableFuture<?>> neighbors = new ArrayList<>(9);
                            for (int dz = -1; dz <= 1; dz++) {
                                for (int dx = -1; dx <= 1; dx++) {
                                    int nx = ix + dx;
                                    int nz = iz + dz;
                                    if (nx >= 0 && nz >= 0 && nx < sizeX && nz < sizeZ && biomesDone[nx][nz] != null) {
                                        neighbors.add(biomesDone[nx][nz]);
                                    }
                                }
                            }
                            // Without neighbor waits, the list is cut down to the chunk's own
                            // biomes future, which it always contains.
                            if (!biomesBeforeSurface && ring == 0) {
                                // Only the chunk's own biomes are waited for.
                                neighbors.removeIf(n -> n != biomesDone[ix][iz]);
                            }
                            CompletableFuture<?> f = CompletableFuture.allOf(neighbors.toArray(new CompletableFuture[0]))
                                .thenRunAsync(() -> {
                                    try (TerrainGenerationContext context =
                                             TerrainGenerationContext.enter()) {
                                        TerrainRegion terrain = regions[ix][iz];

                                        NoiseSettings clamped = noiseSettings.clampToHeightAccessor(
                                            chunk.getHeightAccessorForGeneration());
                                        int minCellY = Mth.floorDiv(clamped.minY(), clamped.getCellHeight());
                                        int cellCountY = Mth.floorDiv(clamped.height(), clamped.getCellHeight());
                                        long partStart = System.nanoTime();
                                        invoker.callDoFill(terrain.blender(), terrain.structureManager(),
                                            randomState, chunk, minCellY, cellCountY);
                                        chunk.setStatus(ChunkStatus.NOISE);
                                        noiseNanos.add(System.nanoTime() - partStart);
                                        partStart = System.nanoTime();
                                        steps.generate(ChunkStatus.SURFACE, workerPool,
                                            getNeighborhoodCache(chunk.getPos().x, chunk.getPos().z, ChunkStatus.SURFACE.getRange())).join();
                                        surfaceNanos.add(System.nanoTime() - partStart);
                                        terrainChunks.increment();
                                    }
                                    }, workerPool);
                            futures.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                        }
                    }
                }
            } else if (steps.needsNeighborBiomes()) {
                // Terrain width plus two: a 32-chunk core has a 34-wide terrain box, so 36 entries
                // including the ring.
                int sizeX = (maxX - minX + (TERRAIN_HALO * 2 + 1));
                int sizeZ = (maxZ - minZ + (TERRAIN_HALO * 2 + 1));

                // Biomes for the terrain box and one ring around it.
                CompletableFuture<?>[][] biomesDone = new CompletableFuture[sizeX][sizeZ];
                for (int cz = minZ - TERRAIN_HALO; cz <= maxZ + TERRAIN_HALO; cz++) {
                    for (int cx = minX - TERRAIN_HALO; cx <= maxX + TERRAIN_HALO; cx++) {
                        biomesDone[cx - minX + TERRAIN_HALO][cz - minZ + TERRAIN_HALO] = steps.generate(
                            ChunkStatus.BIOMES, workerPool, getNeighborhoodCache(cx, cz,
                                radiusInGrid(cx, cz, ChunkStatus.BIOMES.getRange())));
                    }
                }

                // Noise and surface wait for the biomes of all 3x3 neighbors.
                for (int cz = minZ; cz <= maxZ; cz++) {
                    for (int cx = minX; cx <= maxX; cx++) {
                        int ix = cx - minX + TERRAIN_HALO;
                        int iz = cz - minZ + TERRAIN_HALO;
                        List<CompletableFuture<?>> neighbors = new ArrayList<>(9);
                        for (int dz = -1; dz <= 1; dz++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                neighbors.add(biomesDone[ix + dx][iz + dz]);
                            }
                        }
                        List<ChunkAccess> cache = getNeighborhoodCache(cx, cz, ChunkStatus.SURFACE.getRange());
                        CompletableFuture<?> f = CompletableFuture.allOf(neighbors.toArray(new CompletableFuture[0]))
                            .thenCompose(c -> steps.generate(ChunkStatus.NOISE, workerPool, cache))
                            .thenCompose(c -> steps.generate(ChunkStatus.SURFACE, workerPool, cache));
                        if (onChunkDone != null) {
                            f = f.thenRun(onChunkDone);
                        }
                        futures.add(f);
                    }
                }
            } else {
                // Each chunk runs its own BIOMES -> NOISE -> SURFACE chain.
                for (int cz = minZ; cz <= maxZ; cz++) {
                    for (int cx = minX; cx <= maxX; cx++) {
                        List<ChunkAccess> cache = getNeighborhoodCache(cx, cz, ChunkStatus.SURFACE.getRange());
                        CompletableFuture<?> f = steps.generate(ChunkStatus.BIOMES, workerPool, cache)
                            .thenCompose(c -> steps.generate(ChunkStatus.NOISE, workerPool, cache))
                            .thenCompose(c -> steps.generate(ChunkStatus.SURFACE, workerPool, cache));
                        if (onChunkDone != null) {
                            f = f.thenRun(onChunkDone);
                        }
                        futures.add(f);
                    }
                }
            }

            try {
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            } finally {
                // Closed even when a step failed, so the next layer starts with no corners open.
                SharedCorners.close(level.getChunkSource().randomState());
            }
            return;
        }

        if (layer == ChunkLayer.CARVERS) {
            List<CompletableFuture<?>> futures = new ArrayList<>((maxX - minX + 1) * (maxZ - minZ + 1));
            for (int cz = minZ; cz <= maxZ; cz++) {
                for (int cx = minX; cx <= maxX; cx++) {
                    List<ChunkAccess> cache = getNeighborhoodCache(cx, cz, ChunkStatus.CARVERS.getRange());
                    CompletableFuture<?> f = generateOnPool(ChunkStatus.CARVERS, workerPool, cache);
                    if (onChunkDone != null) {
                        f = f.thenRun(onChunkDone);
                    }
                    futures.add(f);
                }
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            return;
        }

        // LIGHTING and FEATURES go through executePhased.
        throw new IllegalArgumentException("Layer " + layer + " must be executed with executePhased()");
    }

    /** Whether a chunk lies inside the core and the area. */
    private boolean isCore(int chunkX, int chunkZ) {
        return chunkX >= coreMinChunkX && chunkX < coreMinChunkX + coreChunksX
            && chunkZ >= coreMinChunkZ && chunkZ < coreMinChunkZ + coreChunksZ && area.contains(chunkX, chunkZ);
    }

    /**
     * Take a chunk's saved blocks and heightmaps into the grid and mark it FEATURES. Missing heightmaps are primed,
     * and the merged writes update the heightmaps that follow FEATURES.
     */
    public void adoptSaved(long packed, SeamWrites.Final saved) {
        ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            // Writable copies, so later steps writing into the adopted chunk do not change the
            // saved data. The chunk's own biomes are kept.
            sections[i] = new LevelChunkSection(SeamWrites.writableCopy(saved.states()[i]),
                sections[i].getBiomes());
        }
        EnumSet<Heightmap.Types> missing = EnumSet.noneOf(Heightmap.Types.class);
        for (Heightmap.Types type : Heightmap.Types.values()) {
            long[] data = saved.heightmaps().get(type);
            if (data != null) {
                chunk.setHeightmap(type, data.clone());
            } else {
                // A missing heightmap gets a fresh one, which primeHeightmaps then fills from the
                // blocks.
                chunk.setHeightmap(type, new Heightmap(chunk, type).getRawData());
                missing.add(type);
            }
        }
        if (!missing.isEmpty()) {
            Heightmap.primeHeightmaps(chunk, missing);
        }
        for (SeamWrites.Write write : saved.merged()) {
            for (Heightmap.Types type : ChunkStatus.FEATURES.heightmapsAfter()) {
                // Coordinates within the chunk: & 15 maps x -1 to 15 and x 33 to 1.
                chunk.getOrCreateHeightmapUnprimed(type).update(
                    write.x() & 15, write.y(), write.z() & 15, write.after());
            }
        }
        // The status is set last, after the blocks and heightmaps are in place.
        chunk.setStatus(ChunkStatus.FEATURES);
        this.adopted.add(packed);
    }

    /** Whether a position is in the core and the area. */
    boolean isCore(long packed) {
        return isCore(ChunkPos.getX(packed), ChunkPos.getZ(packed));
    }

    /** Whether a saved chunk was adopted into the grid. */
    boolean isAdopted(long packed) {
        return adopted.contains(packed);
    }

    /**
     * Adopt a saved chunk together with its block entities, entities, post-processing positions and scheduled ticks.
     *
     * @return always true
     */
    public boolean continueSaved(long packed, CompoundTag stored, SeamWrites.Final blocks) {
        adoptSaved(packed, blocks);
        ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
        // A missing key yields an empty list, so absent data adds nothing.
        ListTag blockEntities = stored.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            chunk.setBlockEntityNbt(blockEntities.getCompound(i));
        }
        ListTag entities = stored.getList("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            chunk.addEntity(entities.getCompound(i));
        }
        ListTag postProcessing = stored.getList("PostProcessing", Tag.TAG_LIST);
        for (int i = 0; i < postProcessing.size(); i++) {
            // The outer index is the section index, and each short is a position packed within
            // that section.
            ListTag positions = postProcessing.getList(i);
            for (int j = 0; j < positions.size(); j++) {
                chunk.addPackedPostProcess(positions.getShort(j), i);
            }
        }
        ListTag blockTicks = stored.getList("block_ticks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockTicks.size(); i++) {
            // Ticks whose id matches no registry entry are dropped by ifPresent.
            SavedTick.loadTick(blockTicks.getCompound(i),
                    id -> BuiltInRegistries.BLOCK
                        .getOptional(ResourceLocation.tryParse(id)))
                .ifPresent(tick -> chunk.getBlockTicks().schedule(tick.unpack(0, 0)));
        }
        ListTag fluidTicks = stored.getList("fluid_ticks", Tag.TAG_COMPOUND);
        for (int i = 0; i < fluidTicks.size(); i++) {
            SavedTick.loadTick(fluidTicks.getCompound(i),
                    id -> BuiltInRegistries.FLUID
                        .getOptional(ResourceLocation.tryParse(id)))
                .ifPresent(tick -> chunk.getFluidTicks().schedule(tick.unpack(0, 0)));
        }
        return true;
    }

    /**
     * The terrain chunks, including the halo around the core.
     */
    public long[] getTerrainPositions() {
        LongArrayList positions = new LongArrayList((terrainMaxX() - terrainMinX() + 1)
                * (terrainMaxZ() - terrainMinZ() + 1));
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                if (isTerrain(cx, cz)) {
                    positions.add(ChunkPos.asLong(cx, cz));
                }
            }
        }
        return positions.toLongArray();
    }

    /** Positions whose features are not placed. */
    private LongSet featureSkip = LongSets.EMPTY_SET;

    /** Don't place features at these positions. */
    public void setFeatureSkip(LongSet chunks) {
        this.featureSkip = chunks;
    }

    /**
     * Serialize and compress the given chunks at their current status on the worker pool.
     */
    public List<WorldChunkIO.EncodedChunk> encodePartGenerated(LongCollection positions, ExecutorService workerPool) {
        // One task per chunk. Results are gathered in submission order, so they line up with the
        // iteration order of positions.
        RegionFileVersion version = RegionFileVersion.VERSION_DEFLATE;
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(positions.size());
        for (long packed : positions) {
            ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
            futures.add(CompletableFuture.supplyAsync(() -> {
                CompoundTag tag = ChunkSerializer.write(level, chunk);
                FramedChunkBuffer framed = new FramedChunkBuffer(version.getId());
                try (DataOutputStream stream = new DataOutputStream(version.wrap(framed))) {
                    NbtIo.write(tag, stream);
                } catch (IOException e) {
                    throw new UncheckedIOException(String.format(
                        "Failed to encode chunk [%d, %d]", chunk.getPos().x, chunk.getPos().z), e);
                }
                return new WorldChunkIO.EncodedChunk(chunk.getPos(), framed.frame());
            }, workerPool));
        }
        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        for (CompletableFuture<WorldChunkIO.EncodedChunk> future : futures) {
            // join rethrows an encoding failure as a CompletionException wrapping the
            // UncheckedIOException.
            encoded.add(future.join());
        }
        return encoded;
    }

    /**
     * Serialize the ring chunks at INITIALIZE_LIGHT, with the light captured for them and all of their heightmaps.
     */
    public List<WorldChunkIO.EncodedChunk> encodeRing(LongCollection positions, ExecutorService workerPool) {
        RegionFileVersion version = RegionFileVersion.VERSION_DEFLATE;
        Map<Long, GridLight.ChunkLight> reached = this.outsideLight;
        int bottom = lightEngine.getMinLightSection();
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(positions.size());
        for (long packed : positions) {
            ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
            GridLight.ChunkLight light = reached.get(packed);
            futures.add(CompletableFuture.supplyAsync(() -> {
                // Set on the worker before writing, so the saved status is INITIALIZE_LIGHT
                // whatever status the chunk had reached.
                chunk.setStatus(ChunkStatus.INITIALIZE_LIGHT);
                CompoundTag tag = ChunkSerializer.write(level, chunk);
                // Chunks without captured light are written with no light arrays.
                SeamWrites.putLight(tag, light == null ? null : light.block(),
                    light == null ? null : light.sky(), bottom, false, false);
                // Also keep the heightmaps that are normally not saved after worldgen.
                CompoundTag heightmaps = tag.getCompound("Heightmaps");
                for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.getHeightmaps()) {
                    if (!entry.getKey().keepAfterWorldgen()) {
                        heightmaps.put(entry.getKey().getSerializationKey(),
                            new LongArrayTag(entry.getValue().getRawData()));
                    }
                }
                tag.put("Heightmaps", heightmaps);
                FramedChunkBuffer framed = new FramedChunkBuffer(version.getId());
                try (DataOutputStream stream = new DataOutputStream(version.wrap(framed))) {
                    NbtIo.write(tag, stream);
                } catch (IOException e) {
                    throw new UncheckedIOException(String.format(
                        "Failed to encode chunk [%d, %d]", chunk.getPos().x, chunk.getPos().z), e);
                }
                return new WorldChunkIO.EncodedChunk(chunk.getPos(), framed.frame());
            }, workerPool));
        }
        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        for (CompletableFuture<WorldChunkIO.EncodedChunk> future : futures) {
            encoded.add(future.join());
        }
        return encoded;
    }

    /** The block palette snapshot of the halo chunks, kept until {@link #collectHaloWrites}. */
    private Map<Long, PalettedContainer<BlockState>[]> haloSnapshot;

    /**
     * Whether the halo diff skips sections whose contents are unchanged, see {@link BlockBits#sameContents}.
     */
    private static final boolean HALO_SECTIONS_AT_ONCE =
        Boolean.parseBoolean(System.getProperty("fastpregen.haloSections", "true"));

    /**
     * Snapshot the blocks of every terrain chunk that is neither core nor ring, plus the kept core chunks.
     */
    public void snapshotHalo(LongSet keptCore) {
        this.haloSnapshot = new HashMap<>();
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                if (!isTerrain(cx, cz)) {
                    continue;
                }
                // Core and ring chunks are left out unless kept; every other terrain chunk is
                // snapshotted.
                if ((isCore(cx, cz) || ring.contains(ChunkPos.asLong(cx, cz)))
                    && !keptCore.contains(ChunkPos.asLong(cx, cz))) {
                    continue;
                }
                ProtoChunk chunk = getChunk(cx, cz);
                if (chunk == null) {
                    continue;
                }
                LevelChunkSection[] sections = chunk.getSections();
                PalettedContainer<BlockState>[] copy = new PalettedContainer[sections.length];
                for (int i = 0; i < sections.length; i++) {
                    // A copy, so writes made after this point do not reach the snapshot.
                    copy[i] = sections[i].getStates().copy();
                }
                haloSnapshot.put(ChunkPos.asLong(cx, cz), copy);
            }
        }
    }

    /**
     * Collect every block changed since {@link #snapshotHalo}, by chunk, and drop the snapshot.
     */
    public Map<Long, List<SeamWrites.Write>> collectHaloWrites(ExecutorService workerPool) {
        // A concurrent map, since worker tasks add to it at the same time. Chunks with no changes
        // get no entry.
        Map<Long, List<SeamWrites.Write>> writes = new ConcurrentHashMap<>();
        // Without a snapshot, which includes a second call, the result is empty.
        if (haloSnapshot == null) {
            return writes;
        }
        List<CompletableFuture<?>> futures = new ArrayList<>(haloSnapshot.size());
        for (Map.Entry<Long, PalettedContainer<BlockState>[]> entry : haloSnapshot.entrySet()) {
            futures.add(CompletableFuture.runAsync(() -> {
                List<SeamWrites.Write> changed = diffHalo(entry.getKey(), entry.getValue());
                if (!changed.isEmpty()) {
                    writes.put(entry.getKey(), changed);
                }
            }, workerPool));
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        // the snapshots are only needed once
        haloSnapshot = null;
        return writes;
    }

    private List<SeamWrites.Write> diffHalo(long packed, PalettedContainer<BlockState>[] before) {
        ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
        int minX = ChunkPos.getX(packed) << 4;
        int minZ = ChunkPos.getZ(packed) << 4;
        LevelChunkSection[] sections = chunk.getSections();
        List<SeamWrites.Write> writes = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < sections.length; i++) {
            PalettedContainer<BlockState> after = sections[i].getStates();
            // Whole unchanged sections are skipped before the 4096 reads of the per-block loop.
            if (HALO_SECTIONS_AT_ONCE && BlockBits.sameContents(before[i], after)) {
                continue;
            }
            // Section index to block Y: in a world whose lowest section is -4, index 0 gives
            // section -4 and baseY -64.
            int baseY = chunk.getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState now = after.get(x, y, z);
                        BlockState was = before[i].get(x, y, z);
                        // Block states are shared instances, so identity comparison finds every
                        // change.
                        if (now != was) {
                            pos.set(minX + x, baseY + y, minZ + z);
                            // Block entity data is captured only for new states that have a block
                            // entity.
                            CompoundTag blockEntity = now.hasBlockEntity()
                                ? steps.blockEntityNbt(chunk, pos) : null;
                            writes.add(new SeamWrites.Write(
                                minX + x, baseY + y, minZ + z, was, now, blockEntity));
                        }
                    }
                }
            }
        }
        return writes;
    }

    /** The terrain box: the core and one chunk around it in each direction. */
    private int terrainMinX() {
        return coreMinChunkX - TERRAIN_HALO;
    }
    private int terrainMaxX() {
        // The last core column plus the one-chunk halo.
        return coreMinChunkX + coreChunksX - 1 + TERRAIN_HALO;
    }
    private int terrainMinZ() {
        return coreMinChunkZ - TERRAIN_HALO;
    }
    private int terrainMaxZ() {
        return coreMinChunkZ + coreChunksZ - 1 + TERRAIN_HALO;
    }

    /**
     * Run a layer over the core in phases, so that chunks running together are at least {@code spacing} apart: 3 for
     * features, 2 otherwise. LIGHTING and the grouped or by-neighbor feature modes have their own paths.
     */
    public void executePhased(ChunkLayer layer, ExecutorService workerPool, Runnable onChunkDone) {
        int minX = coreMinChunkX;
        int maxX = coreMinChunkX + coreChunksX - 1;
        int minZ = coreMinChunkZ;
        int maxZ = coreMinChunkZ + coreChunksZ - 1;

        if (layer == ChunkLayer.LIGHTING) {
            executeLighting(workerPool, onChunkDone);
            return;
        }

        if (layer == ChunkLayer.FEATURES) {
            // Runs before every features path, the grouped and by-neighbor ones included, so all
            // of them see the final skip set and the carved neighbors.
            prepareFeatureInputs(workerPool);
        }

        // Same-phase chunks differ by multiples of the spacing. With 3, features run at least
        // three chunks apart along some axis, and their radius-1 neighborhoods never overlap.
        int spacing = layer == ChunkLayer.FEATURES ? 3 : 2;

        IntBinaryOperator groups = featureGroups;
        if (layer == ChunkLayer.FEATURES && groups != null) {
            executeFeaturesInGroups(groups, workerPool, onChunkDone);
            return;
        }
        if (layer == ChunkLayer.FEATURES && parallelFeatures && featuresByNeighbors) {
            executeFeaturesByNeighbors(workerPool, onChunkDone);
            return;
        }
        // Each phase is joined before the next one starts.
        for (int phase = 0; phase < spacing * spacing; phase++) {
            List<CompletableFuture<?>> phaseFutures = new ArrayList<>();
            for (int cz = minZ; cz <= maxZ; cz++) {
                for (int cx = minX; cx <= maxX; cx++) {
                    if (phaseOf(cx, cz, spacing) != phase) {
                        continue;
                    }
                    ProtoChunk chunk = getChunk(cx, cz);
                    if (chunk == null) {
                        continue;
                    }
                    List<ChunkAccess> cache = getNeighborhoodCache(cx, cz,
                        layer == ChunkLayer.FEATURES ? ChunkStatus.FEATURES.getRange()
                            : ChunkStatus.LIGHT.getRange());
                    if (layer == ChunkLayer.FEATURES && !featureSkip.contains(ChunkPos.asLong(cx, cz))
                        && placesFeatures(cx, cz)) {
                        CompletableFuture<?> f = generateOnPool(ChunkStatus.FEATURES, workerPool, cache, parallelFeatures);
                        if (onChunkDone != null) {
                            f = f.thenRun(onChunkDone);
                        }
                        phaseFutures.add(f);
                    }
                }
            }
            CompletableFuture.allOf(phaseFutures.toArray(new CompletableFuture[0])).join();
        }
    }

    /** Chunks the server holds itself; they are not lit here. */
    private volatile LongSet lightHeld = LongSets.EMPTY_SET;

    /** Held chunks this grid replaces; they are lit here after all. */
    private volatile LongSet lightReplaced = LongSets.EMPTY_SET;

    /** True while this grid runs its lighting stage. */
    private volatile boolean lighting;

    /** Whether lighting has started. Dispose only releases light data of a grid that lighting has touched. */
    private volatile boolean lightStarted;

    public void setLightOwnership(LongSet heldByServer, LongSet replaced) {
        this.lightHeld = heldByServer;
        this.lightReplaced = replaced;
    }

    /** Whether x, z lies inside the terrain box. */
    private boolean inTerrainBox(int chunkX, int chunkZ) {
        return chunkX >= terrainMinX() && chunkX <= terrainMaxX()
            && chunkZ >= terrainMinZ() && chunkZ <= terrainMaxZ();
    }

    /** Whether a chunk is one the terrain stages run on. */
    private boolean isTerrain(int chunkX, int chunkZ) {
        if (!inTerrainBox(chunkX, chunkZ)) {
            return false;
        }
        LongSet used = needed;
        // A null needed set means every chunk in the box is a terrain chunk.
        return used == null || used.contains(ChunkPos.asLong(chunkX, chunkZ));
    }

    /**
     * Light the terrain chunks that the server does not hold, or that this grid replaces: in parallel through
     * {@link GridLight} when allowed, otherwise through the light steps in phases.
     */
    private void executeLighting(ExecutorService workerPool, Runnable onChunkDone) {
        List<ProtoChunk> lit = new ArrayList<>();
        List<ProtoChunk> unlit = new ArrayList<>();
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                if (!isTerrain(cx, cz)) {
                    continue;
                }
                long pos = ChunkPos.asLong(cx, cz);
                // The server's own chunks are lit by the server unless this grid replaces them.
                if (lightHeld.contains(pos) && !lightReplaced.contains(pos)) {
                    continue;
                }
                ProtoChunk chunk = getChunk(cx, cz);
                if (chunk == null) {
                    continue;
                }
                (dark(cx, cz) ? unlit : lit).add(chunk);
            }
        }
        // Set before any work, so dispose releases the light data even if lighting fails part way.
        lightStarted = true;
        // chunkForLighting hands out grid chunks only while this is set.
        this.lighting = true;
        try {
            // The parallel path is taken only when the server holds none of the terrain chunks.
            if (lightHeld.isEmpty() && GridLight.enabled
                && WorldgenCompat.parallelLightAllowed()) {
                lightInParallel(lit, unlit, workerPool, onChunkDone);
                return;
            }
            List<CompletableFuture<?>> initFutures = new ArrayList<>(lit.size() + unlit.size());
            for (ProtoChunk chunk : lit) {
                initFutures.add(steps.generate(ChunkStatus.INITIALIZE_LIGHT, workerPool, List.of(chunk)));
            }
            for (ProtoChunk chunk : unlit) {
                initFutures.add(steps.generate(ChunkStatus.INITIALIZE_LIGHT, workerPool, List.of(chunk)));
            }
            // Every chunk, lit or not, is initialized before any LIGHT step runs.
            awaitLight(initFutures);
            // Neighbors never light at the same time.
            for (int phase = 0; phase < 4; phase++) {
                List<CompletableFuture<?>> phaseFutures = new ArrayList<>();
                for (ProtoChunk chunk : lit) {
                    ChunkPos pos = chunk.getPos();
                    // Spacing 2 gives 4 phases, and chunks sharing a phase are two apart on each
                    // axis they differ in.
                    if (phaseOf(pos.x, pos.z, 2) != phase) {
                        continue;
                    }
                    CompletableFuture<?> f = steps.generate(ChunkStatus.LIGHT, workerPool,
                        getNeighborhoodCache(pos.x, pos.z, ChunkStatus.LIGHT.getRange()));
                    // Progress is reported only for core chunks, so halo chunks do not count
                    // toward it.
                    if (onChunkDone != null && isCore(pos.x, pos.z)) {
                        f = f.thenRun(onChunkDone);
                    }
                    phaseFutures.add(f);
                }
                awaitLight(phaseFutures);
            }
            if (outsideUnlit) {
                outsideLight = lightInServerEngine(lit, unlit);
            }
        } finally {
            this.lighting = false;
        }
    }

    /**
     * Whether a chunk's light is captured: chunks outside the area that have reached FEATURES, when the outside is
     * left unlit.
     */
    private boolean keepsReachedLight(ProtoChunk chunk) {
        ChunkPos pos = chunk.getPos();
        // Only chunks outside the area that reached FEATURES are captured, and only while the
        // outside is left unlit.
        return outsideUnlit && !area.contains(pos.x, pos.z)
            && chunk.getStatus().isOrAfter(ChunkStatus.FEATURES);
    }

    /**
     * Copy the light the server's engine holds for the chunks whose light is captured.
     */
    private Map<Long, GridLight.ChunkLight> lightInServerEngine(List<ProtoChunk> lit, List<ProtoChunk> unlit) {
        Map<Long, GridLight.ChunkLight> reached = new HashMap<>();
        int bottom = lightEngine.getMinLightSection();
        int count = lightEngine.getLightSectionCount();
        for (List<ProtoChunk> list : List.of(lit, unlit)) {
            for (ProtoChunk chunk : list) {
                if (!keepsReachedLight(chunk)) {
                    continue;
                }
                DataLayer[] block = new DataLayer[count];
                DataLayer[] sky = new DataLayer[count];
                for (int i = 0; i < count; i++) {
                    SectionPos section = SectionPos.of(chunk.getPos(), bottom + i);
                    DataLayer blockLayer
                        = lightEngine.getLayerListener(LightLayer.BLOCK).getDataLayerData(section);
                    DataLayer skyLayer
                        = lightEngine.getLayerListener(LightLayer.SKY).getDataLayerData(section);
                    // Copied, so the captured light stays as it is when the engine later changes
                    // or drops its data.
                    block[i] = blockLayer == null ? null : blockLayer.copy();
                    sky[i] = skyLayer == null ? null : skyLayer.copy();
                }
                reached.put(chunk.getPos().toLong(), new GridLight.ChunkLight(chunk, block, sky));
            }
        }
        return reached;
    }

    /**
     * Compute the light of the grid and the relight ring with {@link GridLight}, then hand the light of the lit
     * chunks to the server's engine.
     */
    private void lightInParallel(List<ProtoChunk> lit, List<ProtoChunk> unlit,
                                 ExecutorService workerPool, Runnable onChunkDone) {
        Long2ObjectOpenHashMap<ProtoChunk> byPos = new Long2ObjectOpenHashMap<>(lit.size() + unlit.size());
        LongOpenHashSet dark = new LongOpenHashSet(unlit.size());
        LongOpenHashSet reached = new LongOpenHashSet();
        for (ProtoChunk chunk : lit) {
            byPos.put(chunk.getPos().toLong(), chunk);
            if (keepsReachedLight(chunk)) {
                reached.add(chunk.getPos().toLong());
            }
        }
        for (ProtoChunk chunk : unlit) {
            long pos = chunk.getPos().toLong();
            byPos.put(pos, chunk);
            dark.add(pos);
            if (keepsReachedLight(chunk)) {
                reached.add(pos);
            }
        }
        for (Map.Entry<Long, SeamWrites.Final> entry : lightRing.entrySet()) {
            long pos = entry.getKey();
            if (byPos.containsKey(pos)) {
                continue;
            }
            // A chunk known only from the relight block data is built from those states so that
            // light can spread through it. Chunks already present from the grid take precedence.
            ProtoChunk chunk = new ProtoChunk(new ChunkPos(pos),
                UpgradeData.EMPTY, heights,
                level.registryAccess().registryOrThrow(Registries.BIOME), null);
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                sections[i] = new LevelChunkSection(
                    entry.getValue().states()[i], sections[i].getBiomes());
            }
            // Its light sources are set up from those blocks before the computation reads them.
            chunk.initializeLightSources();
            byPos.put(pos, chunk);
            if (lightRingDark.contains(pos)) {
                dark.add(pos);
            }
        }
        LongOpenHashSet own = new LongOpenHashSet(lit.size());
        for (ProtoChunk chunk : lit) {
            own.add(chunk.getPos().toLong());
        }
        // The computed area covers the terrain box and every relit chunk outside it.
        int minX = terrainMinX(), minZ = terrainMinZ();
        int maxX = terrainMaxX(), maxZ = terrainMaxZ();
        for (long pos : relightOutside) {
            minX = Math.min(minX, ChunkPos.getX(pos));
            minZ = Math.min(minZ, ChunkPos.getZ(pos));
            maxX = Math.max(maxX, ChunkPos.getX(pos));
            maxZ = Math.max(maxZ, ChunkPos.getZ(pos));
        }
        // The computed area grows to take in relit chunks outside the terrain box.
        GridLight.Result result = GridLight.compute(level, byPos, dark, reached,
            minX, minZ, maxX, maxZ, workerPool);
        this.outsideLight = result.reached();
        // Only this grid's own lit chunks are handed to the engine.
        List<GridLight.ChunkLight> computed = new ArrayList<>(result.lit().size());
        for (GridLight.ChunkLight light : result.lit()) {
            // Light computed for unlit, ring or held chunks is not handed to the engine.
            if (own.contains(light.chunk().getPos().toLong())) {
                computed.add(light);
            }
        }
        // Deep copies, so the relight result keeps its own layers apart from the ones handed to
        // the engine below.
        if (!relight.isEmpty()) {
            Map<Long, GridLight.ChunkLight> again = new HashMap<>();
            for (GridLight.ChunkLight light : result.lit()) {
                long pos = light.chunk().getPos().toLong();
                if (relight.contains(pos)) {
                    again.put(pos, copyOf(light));
                }
            }
            this.relit = again;
        }
        // An engine that takes lit chunks gets one task per chunk; otherwise, or once it declines, the light is
        // queued section by section.
        int bottom = lightEngine.getMinLightSection();
        LitChunkTaker taker = GridLight.oneTaskPerChunk && lightEngine instanceof LitChunkTaker one
            ? one : null;
        List<CompletableFuture<?>> futures = new ArrayList<>(computed.size());
        for (GridLight.ChunkLight light : computed) {
            ProtoChunk chunk = light.chunk();
            ChunkPos pos = chunk.getPos();
            if (taker != null) {
                chunk.setLightEngine(lightEngine);
                CompletableFuture<?> taken = taker.pregen$takeLitChunk(chunk, light.block(), light.sky());
                // A null answer means the engine declined. From then on, every remaining chunk
                // goes the section-by-section way.
                if (taken != null) {
                    CompletableFuture<?> f = taken.thenRun(() -> chunk.setStatus(ChunkStatus.LIGHT));
                    if (onChunkDone != null && isCore(pos.x, pos.z)) {
                        f = f.thenRun(onChunkDone);
                    }
                    futures.add(f);
                    continue;
                }
                taker = null;
            }
            // Data is retained before the sections are queued, so the engine keeps it for this
            // chunk.
            lightEngine.retainData(pos, true);
            for (int i = 0; i < light.sky().length; i++) {
                SectionPos section = SectionPos.of(pos, bottom + i);
                DataLayer block = light.block()[i];
                // Empty block layers are not queued, while sky layers are queued whenever present.
                if (block != null && !block.isEmpty()) {
                    lightEngine.queueSectionData(LightLayer.BLOCK, section, block);
                }
                if (light.sky()[i] != null) {
                    lightEngine.queueSectionData(LightLayer.SKY, section, light.sky()[i]);
                }
            }
            chunk.setLightEngine(lightEngine);
            CompletableFuture<?> f = CompletableFuture.allOf(
                lightEngine.initializeLight(chunk, true),
                lightEngine.lightChunk(chunk, true)
            ).thenRun(() -> chunk.setStatus(ChunkStatus.LIGHT));
            if (onChunkDone != null && isCore(pos.x, pos.z)) {
                f = f.thenRun(onChunkDone);
            }
            futures.add(f);
        }
        awaitLight(futures);
    }

    /**
     * Fail the lighting phase when no chunk has finished for this long.
     */
    private static final long LIGHT_STALL_NANOS = TimeUnit.MINUTES.toNanos(3);

    private static void awaitLight(List<CompletableFuture<?>> futures) {
        CompletableFuture<Void> all = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        long done = -1;
        long progressAt = System.nanoTime();
        while (true) {
            try {
                // Polls every 5 seconds to check for progress instead of waiting without bound.
                all.get(5, TimeUnit.SECONDS);
                return;
            } catch (TimeoutException timeout) {
                long now = 0;
                for (CompletableFuture<?> future : futures) {
                    if (future.isDone()) {
                        now++;
                    }
                }
                // Progress means any change in the number of finished chunks, and the clock
                // restarts then. The phase fails only after more than 3 minutes at the same count,
                // for example still 120 of 400 done across 36 polls.
                if (now != done) {
                    done = now;
                    progressAt = System.nanoTime();
                } else if (System.nanoTime() - progressAt > LIGHT_STALL_NANOS) {
                    throw new IllegalStateException("Lighting stalled: no chunk's light finished for 3 minutes ("
                        + done + " of " + futures.size()
                        + " done). The light engine may have failed; see the errors earlier in the log.");
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while lighting", interrupted);
            } catch (ExecutionException failure) {
                // Unwrapped so that callers see the same CompletionException shape as from join.
                throw new CompletionException(failure.getCause());
            }
        }
    }

    /**
     * Assigns each feature chunk a group id; when set, features are decorated group by group.
     */
    static volatile IntBinaryOperator featureGroups;

    /**
     * Decorate features one group after another, in ascending id order, each group in nine phases.
     */
    private void executeFeaturesInGroups(IntBinaryOperator groups, ExecutorService workerPool,
                                         Runnable onChunkDone) {
        TreeSet<Integer> ids = new TreeSet<>();
        long[] featurePositions = getFeaturePositions();
        for (long packed : featurePositions) {
            // The group function is called again for each chunk below, so it must return the same
            // id every time.
            ids.add(groups.applyAsInt(ChunkPos.getX(packed), ChunkPos.getZ(packed)));
        }
        // The TreeSet makes the groups run in ascending id order.
        for (int id : ids) {
            // Negative ids are not decorated here.
            if (id < 0) {
                continue;
            }
            for (int phase = 0; phase < 9; phase++) {
                List<CompletableFuture<?>> futures = new ArrayList<>();
                for (long packed : featurePositions) {
                    int cx = ChunkPos.getX(packed);
                    int cz = ChunkPos.getZ(packed);
                    if (groups.applyAsInt(cx, cz) != id || phaseOf(cx, cz, 3) != phase
                        || featureSkip.contains(packed)) {
                        continue;
                    }
                    CompletableFuture<?> f = generateOnPool(ChunkStatus.FEATURES, workerPool,
                        getNeighborhoodCache(cx, cz, ChunkStatus.FEATURES.getRange()), parallelFeatures);
                    futures.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                }
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            }
        }
    }

    /**
     * Decorate features so that each chunk starts as soon as its earlier-phase neighbors within two chunks are done,
     * rather than waiting for whole phases.
     */
    static volatile boolean featuresByNeighbors = true;

    private void executeFeaturesByNeighbors(ExecutorService workerPool, Runnable onChunkDone) {
        int spacing = 3;
        long stageStart = System.nanoTime();
        long[][] took = new long[coreChunksX][coreChunksZ];
        CompletableFuture<?>[][] done = new CompletableFuture[coreChunksX][coreChunksZ];
        List<CompletableFuture<?>> all = new ArrayList<>(coreChunksX * coreChunksZ);
        for (int phase = 0; phase < spacing * spacing; phase++) {
            for (int z = 0; z < coreChunksZ; z++) {
                for (int x = 0; x < coreChunksX; x++) {
                    int cx = coreMinChunkX + x;
                    int cz = coreMinChunkZ + z;
                    if (phaseOf(cx, cz, spacing) != phase) {
                        continue;
                    }
                    ProtoChunk chunk = getChunk(cx, cz);
                    if (chunk == null) {
                        continue;
                    }
                    if (featureSkip.contains(ChunkPos.asLong(cx, cz)) || !placesFeatures(cx, cz)) {
                        // A skipped chunk still gets a completed future, so its later-phase
                        // neighbors find an entry to wait on and are not held up.
                        done[x][z] = CompletableFuture.completedFuture(null);
                        continue;
                    }
                    List<CompletableFuture<?>> before = new ArrayList<>(16);
                    // Any two chunks within two of each other have different phases, since
                    // same-phase chunks differ by multiples of 3. The one with the lower phase
                    // always runs first and the other waits for it. Chunks three or more apart
                    // need no order, and neighbors outside the core are not waited for.
                    for (int dz = -spacing + 1; dz <= spacing - 1; dz++) {
                        for (int dx = -spacing + 1; dx <= spacing - 1; dx++) {
                            int nx = x + dx;
                            int nz = z + dz;
                            if (nx >= 0 && nz >= 0 && nx < coreChunksX && nz < coreChunksZ
                                && phaseOf(cx + dx, cz + dz, spacing) < phase
                                && done[nx][nz] != null) {
                                before.add(done[nx][nz]);
                            }
                        }
                    }
                    List<ChunkAccess> cache = getNeighborhoodCache(cx, cz, ChunkStatus.FEATURES.getRange());
                    final int ix = x;
                    final int iz = z;
                    // thenApplyAsync yields the future returned by steps.generate, and thenCompose
                    // flattens it. So done[x][z] completes only when the step itself has finished,
                    // not when it was merely started.
                    CompletableFuture<?> f = CompletableFuture.allOf(before.toArray(new CompletableFuture[0]))
                        .thenApplyAsync(ignored -> {
                            long started = System.nanoTime();
                            try {
                                return placing(ChunkStatus.FEATURES, () ->
                                    steps.generate(ChunkStatus.FEATURES, workerPool, cache));
                            } finally {
                                // Written on a worker and read in featureStats only after the join
                                // of all steps, and that join makes the value visible to this
                                // thread.
                                took[ix][iz] = System.nanoTime() - started;
                            }
                        }, workerPool)
                        .thenCompose(Function.identity());
                    done[x][z] = f;
                    all.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                }
            }
        }
        CompletableFuture.allOf(all.toArray(new CompletableFuture[0])).join();
        this.featureDiagnostics = featureStats(took, stageStart, spacing);
    }

    /** The statistics line of the last by-neighbor features stage. */
    private volatile String featureDiagnostics = "";

    public String getFeatureDiagnostics() {
        return featureDiagnostics;
    }

    private String featureStats(long[][] took, long stageStart, int spacing) {
        double wall = (System.nanoTime() - stageStart) / 1e9;
        long busy = 0;
        long slowest = 0;
        ChunkPos slowestPos = null;
        // Critical path: the measured times replayed in phase order with the same neighbor dependencies.
        long[][] finish = new long[coreChunksX][coreChunksZ];
        long longest = 0;
        for (int phase = 0; phase < spacing * spacing; phase++) {
            for (int z = 0; z < coreChunksZ; z++) {
                for (int x = 0; x < coreChunksX; x++) {
                    int cx = coreMinChunkX + x;
                    int cz = coreMinChunkZ + z;
                    if (phaseOf(cx, cz, spacing) != phase) {
                        continue;
                    }
                    long start = 0;
                    for (int dz = -spacing + 1; dz <= spacing - 1; dz++) {
                        for (int dx = -spacing + 1; dx <= spacing - 1; dx++) {
                            int nx = x + dx;
                            int nz = z + dz;
                            if (nx >= 0 && nz >= 0 && nx < coreChunksX && nz < coreChunksZ
                                && phaseOf(cx + dx, cz + dz, spacing) < phase) {
                                // Replays the same dependencies with the measured durations, as if
                                // there were unlimited workers: a chunk starts when its slowest
                                // earlier-phase neighbor finishes. The largest finish time is the
                                // shortest stage length that this order allows.
                                start = Math.max(start, finish[nx][nz]);
                            }
                        }
                    }
                    finish[x][z] = start + took[x][z];
                    longest = Math.max(longest, finish[x][z]);
                    busy += took[x][z];
                    if (took[x][z] > slowest) {
                        slowest = took[x][z];
                        slowestPos = new ChunkPos(cx, cz);
                    }
                }
            }
        }
        int threads = Math.max(1, workerThreads);
        // The busy share is total step time over wall time times workers. For example, 60 s of
        // steps in 10 s on 8 workers gives 75%.
        return String.format(Locale.ROOT,
            "features: busy %.0f%% of %d workers, neighbor-order minimum %.1fs, slowest chunk %.2fs %s",
            busy / 1e9 / (wall * threads) * 100.0, threads, longest / 1e9,
            slowest / 1e9, slowestPos);
    }

    /** The worker count the feature statistics divide busy time by. */
    private int workerThreads = Runtime.getRuntime().availableProcessors();

    public void setWorkerThreads(int threads) {
        this.workerThreads = threads;
    }

    /**
     * Whether the noise step of a chunk waits for the biomes of its neighbors.
     */
    static volatile boolean biomesBeforeSurface =
        Boolean.parseBoolean(System.getProperty("fastpregen.biomesBeforeSurface", "true"));

    /** The blender and structure manager of a chunk's terrain region. */
    private record TerrainRegion(Blender blender, StructureManager structureManager) {
    }

    /**
     * The phase of a chunk for the given spacing. Two chunks share a phase only when their coordinates differ by
     * multiples of the spacing.
     */
    static int phaseOf(int chunkX, int chunkZ, int spacing) {
        // floorMod keeps negative coordinates in range. With spacing 3, chunk (-1, 4) has
        // floorMod(-1, 3) = 2 and floorMod(4, 3) = 1, so its phase is 2 + 3 * 1 = 5. Phases run
        // from 0 to spacing * spacing - 1.
        return Math.floorMod(chunkX, spacing) + spacing * Math.floorMod(chunkZ, spacing);
    }

    /**
     * Run the SPAWN step for every core chunk not in {@code skip}, counting the entities placed.
     */
    public void executeSpawn(ExecutorService workerPool, LongSet skip, Runnable onChunkDone) {
        List<CompletableFuture<?>> futures = new ArrayList<>(getCoreTotalChunks());
        for (long packed : getCorePositions()) {
            if (skip.contains(packed)) {
                continue;
            }
            ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
            List<ChunkAccess> cache = getNeighborhoodCache(chunk.getPos().x, chunk.getPos().z,
                ChunkStatus.SPAWN.getRange());
            // Marks this thread as in a grid step while the SPAWN step starts, so block-setting
            // code called from it finds the grid.
            CompletableFuture<?> f = asGridStep(() -> steps.generate(ChunkStatus.SPAWN, workerPool, cache))
                .thenRun(() -> spawnedEntities.add(chunk.getEntities().size()));
            if (onChunkDone != null) {
                f = f.thenRun(onChunkDone);
            }
            futures.add(f);
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    /** Mobs placed during the SPAWN step. */
    public long getSpawnedEntities() {
        return spawnedEntities.sum();
    }

    /**
     * Mark every core chunk not in {@code skip} FULL, then serialize and compress it on the worker pool.
     */
    public List<WorldChunkIO.EncodedChunk> encodeForSaving(ExecutorService workerPool, LongSet skip,
                                                           Runnable onChunkDone) {
        RegionFileVersion version = RegionFileVersion.VERSION_DEFLATE;
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(getCoreTotalChunks());
        for (long packed : getCorePositions()) {
            if (skip.contains(packed)) {
                continue;
            }
            ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
            // Set on the calling thread before the task is queued, so the status is FULL when the
            // chunk is serialized.
            chunk.setStatus(ChunkStatus.FULL);
            futures.add(CompletableFuture.supplyAsync(() -> {
                long started = System.nanoTime();
                // Done before serializing, so the saved data holds real block entities rather than
                // DUMMY entries.
                promoteDummyBlockEntities(chunk);
                CompoundTag tag = ChunkSerializer.write(level, chunk);

                // Also keep the heightmaps that are normally not saved after worldgen.
                CompoundTag heightmaps = tag.getCompound("Heightmaps");
                for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.getHeightmaps()) {
                    if (!entry.getKey().keepAfterWorldgen()) {
                        heightmaps.put(entry.getKey().getSerializationKey(),
                            new LongArrayTag(entry.getValue().getRawData()));
                    }
                }
                tag.put("Heightmaps", heightmaps);

                // Store the chunk's entities with it.
                if (!chunk.getEntities().isEmpty()) {
                    ListTag entities = new ListTag();
                    entities.addAll(chunk.getEntities());
                    tag.put("entities", entities);
                }

                FramedChunkBuffer framed = new FramedChunkBuffer(version.getId());
                try (DataOutputStream stream = new DataOutputStream(version.wrap(framed))) {
                    NbtIo.write(tag, stream);
                } catch (IOException e) {
                    throw new UncheckedIOException(String.format(
                        "Failed to encode chunk [%d, %d]", chunk.getPos().x, chunk.getPos().z), e);
                }
                encodeNanos.add(System.nanoTime() - started);
                encodedChunks.increment();
                // Runs on the worker thread, once for each chunk as it finishes encoding.
                if (onChunkDone != null) {
                    onChunkDone.run();
                }
                return new WorldChunkIO.EncodedChunk(chunk.getPos(), framed.frame());
            }, workerPool));
        }
        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        for (CompletableFuture<WorldChunkIO.EncodedChunk> future : futures) {
            encoded.add(future.join());
        }
        return encoded;
    }

    /**
     * Replace pending {@code DUMMY} block entity data with real block entities where the block has one, and drop it
     * otherwise. Returns how many were promoted.
     */
    static int promoteDummyBlockEntities(ProtoChunk chunk) {
        int promoted = 0;
        // Iterates a copy, because removing a block entity changes the pending map.
        for (var pending : List.copyOf(chunk.getBlockEntityNbts().entrySet())) {
            if (!"DUMMY".equals(pending.getValue().getString("id"))) {
                continue;
            }
            BlockPos pos = pending.getKey();
            // A position that already has a live block entity keeps it.
            if (chunk.getBlockEntity(pos) != null) {
                continue;
            }
            BlockState state = chunk.getBlockState(pos);
            // Only blocks that are entity blocks with a block entity get one; the others lose the
            // pending data.
            BlockEntity blockEntity = state.hasBlockEntity() && state.getBlock() instanceof EntityBlock entityBlock
                    ? entityBlock.newBlockEntity(pos, state)
                    : null;
            if (blockEntity != null) {
                chunk.setBlockEntity(blockEntity);
                promoted++;
            } else {
                chunk.removeBlockEntity(pos);
            }
        }
        return promoted;
    }

    /**
     * The worker time per chunk spent serializing and compressing.
     */
    public String getEncodeDiagnostics() {
        long count = encodedChunks.sum();
        if (count == 0) {
            return "Saving: no new chunks to encode.";
        }
        return String.format(Locale.ROOT,
            "Saving worker time/chunk: serialize+deflate=%.2fms",
            encodeNanos.sum() / (count * 1e6));
    }

    /**
     * On the server thread, let the light engine drop its data for every grid position the chunk map neither shows
     * nor is updating.
     */
    private void releaseLightData() {
        // The positions are computed here, so the server task does not read the grid's fields.
        long[] positions = new long[gridChunksX * gridChunksZ];
        int index = 0;
        for (int gx = 0; gx < gridChunksX; gx++) {
            for (int gz = 0; gz < gridChunksZ; gz++) {
                positions[index++] = ChunkPos.asLong(gridMinChunkX + gx, gridMinChunkZ + gz);
            }
        }
        ServerLevel target = level;
        ThreadedLevelLightEngine engine = lightEngine;
        ThreadedLevelLightEngineInvoker invoker = (ThreadedLevelLightEngineInvoker) engine;
        // Chunks the chunk map still has keep their data.
        target.getServer().execute(() -> {
            ChunkMapAccessor map = (ChunkMapAccessor) target.getChunkSource().chunkMap;
            for (long packed : positions) {
                // Only positions the chunk map neither shows nor is updating are released; the
                // others keep the server's data.
                if (map.pregen$getVisibleChunk(packed) == null && map.pregen$getUpdatingChunk(packed) == null) {
                    invoker.callUpdateChunkStatus(new ChunkPos(ChunkPos.getX(packed), ChunkPos.getZ(packed)));
                }
            }
            engine.tryScheduleUpdate();
        });
    }

    /** Cancel outstanding work, unregister the grid and drop its chunks. */
    public void dispose() {
        // Head steps are stopped and awaited first, so no step is touching the chunks while they
        // are dropped.
        cancelHead();

        head = null;
        // After this, chunkForWorker, owning and chunkForLighting no longer find this grid.
        activeGrids.remove(this);
        SharedSurfaceLevels.close(surfaceLevels);
        surfaceLevels = null;
        // Cleared only if this is still the current grid, so a newer current grid stays in place.
        if (currentGrid == this) {
            currentGrid = null;
        }
        // chunks is null after a first dispose, so the light data is released at most once.
        if (chunks != null && lightStarted) {
            releaseLightData();
        }
        fallbackChunks.clear();
        if (chunks != null) {
            for (int gx = 0; gx < gridChunksX; gx++) {
                for (int gz = 0; gz < gridChunksZ; gz++) {
                    chunks[gx][gz] = null;
                }
            }
            // Once chunks is null, getChunk returns null and ownsRegionCache returns false.
            chunks = null;
        }
    }
}
