// Stand-in for Minecraft's ChunkStatus: only what the mod calls.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The generation steps in order. Each step reads its neighbourhood of {@link #getRange()} chunks
 * around the chunk it works on, calls its part of the generator (or the light engine) and then
 * marks the chunk with its status.
 */
public final class ChunkStatus {
    private static final List<ChunkStatus> STATUSES = new ArrayList<>();
    private static final EnumSet<Heightmap.Types> PRE_FEATURES =
        EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG);
    private static final EnumSet<Heightmap.Types> POST_FEATURES = EnumSet.of(Heightmap.Types.OCEAN_FLOOR,
        Heightmap.Types.WORLD_SURFACE, Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);

    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0, PRE_FEATURES, (status, task) -> task.done());
    // The stand-in world places no structures, so the two structure steps only mark the chunk.
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", 0, PRE_FEATURES,
        (status, task) -> task.done());
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references", 8, PRE_FEATURES,
        (status, task) -> task.done());
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes", 8, PRE_FEATURES, (status, task) -> {
        WorldGenRegion region = task.region(status);
        return task.generator.createBiomes(task.executor, task.level.getChunkSource().randomState(), Blender.of(region),
            task.level.structureManager().forWorldGenRegion(region), task.chunk);
    });
    public static final ChunkStatus NOISE = new ChunkStatus("noise", 8, PRE_FEATURES, (status, task) -> {
        WorldGenRegion region = task.region(status);
        return task.generator.fillFromNoise(task.executor, Blender.of(region), task.level.getChunkSource().randomState(),
            task.level.structureManager().forWorldGenRegion(region), task.chunk);
    });
    public static final ChunkStatus SURFACE = new ChunkStatus("surface", 8, PRE_FEATURES, (status, task) -> {
        WorldGenRegion region = task.region(status);
        task.generator.buildSurface(region, task.level.structureManager().forWorldGenRegion(region),
            task.level.getChunkSource().randomState(), task.chunk);
        return task.done();
    });
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers", 8, PRE_FEATURES, (status, task) -> {
        WorldGenRegion region = task.region(status);
        task.generator.applyCarvers(region, task.level.getSeed(), task.level.getChunkSource().randomState(),
            region.getBiomeManager(), task.level.structureManager().forWorldGenRegion(region), task.chunk,
            GenerationStep.Carving.AIR);
        return task.done();
    });
    public static final ChunkStatus FEATURES = new ChunkStatus("features", 8, POST_FEATURES, (status, task) -> {
        Heightmap.primeHeightmaps(task.chunk, POST_FEATURES);
        WorldGenRegion region = task.region(status);
        task.generator.applyBiomeDecoration(region, task.chunk, task.level.structureManager().forWorldGenRegion(region));
        return task.done();
    });
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus("initialize_light", 0, POST_FEATURES,
        (status, task) -> {
            task.chunk.initializeLightSources();
            ((ProtoChunk) task.chunk).setLightEngine(task.light);
            return task.light.initializeLight(task.chunk, lit(task.chunk));
        });
    public static final ChunkStatus LIGHT = new ChunkStatus("light", 1, POST_FEATURES,
        (status, task) -> task.light.lightChunk(task.chunk, lit(task.chunk)));
    public static final ChunkStatus SPAWN = new ChunkStatus("spawn", 0, POST_FEATURES, (status, task) -> {
        // Called for every chunk here; Minecraft skips it for chunks still being upgraded, those
        // with blending data.
        task.generator.spawnOriginalMobs(task.region(status));
        return task.done();
    });
    public static final ChunkStatus FULL = new ChunkStatus("full", 0, POST_FEATURES,
        (status, task) -> task.toFullChunk.apply(task.chunk));

    private final String name;
    private final int index;
    private final int range;
    private final EnumSet<Heightmap.Types> heightmapsAfter;
    private final Step step;

    private ChunkStatus(String name, int range, EnumSet<Heightmap.Types> heightmapsAfter, Step step) {
        this.name = name;
        this.index = STATUSES.size();
        this.range = range;
        this.heightmapsAfter = heightmapsAfter;
        this.step = step;
        STATUSES.add(this);
    }

    /** Light already computed for the chunk is kept rather than propagated again. */
    private static boolean lit(ChunkAccess chunk) {
        return chunk.getStatus().isOrAfter(LIGHT) && chunk.isLightCorrect();
    }

    /** By saved name, with or without the {@code minecraft:} namespace; EMPTY when unknown. */
    public static ChunkStatus byName(String name) {
        String path = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        for (ChunkStatus status : STATUSES) {
            if (status.name.equals(path)) {
                return status;
            }
        }
        return EMPTY;
    }

    public String getName() {
        return name;
    }

    /** How many chunks around the worked one its step reads. */
    public int getRange() {
        return range;
    }

    /** The heightmaps a chunk at this status keeps up to date. */
    public EnumSet<Heightmap.Types> heightmapsAfter() {
        return heightmapsAfter;
    }

    public boolean isOrAfter(ChunkStatus status) {
        return index >= status.index;
    }

    /**
     * Runs this step on the middle chunk of {@code cache} (its neighbourhood, row by row), then marks
     * a proto chunk with this status. Completes with {@code Either.left(chunk)}.
     */
    public CompletableFuture<Object> generate(Executor executor, ServerLevel level, ChunkGenerator generator,
            StructureTemplateManager templates, ThreadedLevelLightEngine light,
            Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> toFullChunk,
            List<ChunkAccess> cache) {
        Task task = new Task(executor, level, generator, light, toFullChunk, cache, cache.get(cache.size() / 2));
        return step.run(this, task).thenApply(result -> {
            if (task.chunk instanceof ProtoChunk proto && !proto.getStatus().isOrAfter(this)) {
                proto.setStatus(this);
            }
            return result instanceof Either<?, ?> ? result : Either.left(task.chunk);
        });
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }

    private interface Step {
        CompletableFuture<?> run(ChunkStatus status, Task task);
    }

    private record Task(Executor executor, ServerLevel level, ChunkGenerator generator, ThreadedLevelLightEngine light,
            Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> toFullChunk,
            List<ChunkAccess> cache, ChunkAccess chunk) {
        /** The step's world view; FEATURES may write one chunk out, the others only into the chunk itself. */
        WorldGenRegion region(ChunkStatus status) {
            return new WorldGenRegion(level, cache, status, status == FEATURES ? 1 : 0);
        }

        CompletableFuture<ChunkAccess> done() {
            return CompletableFuture.completedFuture(chunk);
        }
    }
}
