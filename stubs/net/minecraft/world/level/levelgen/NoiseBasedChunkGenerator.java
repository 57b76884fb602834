// Stand-in for Minecraft's NoiseBasedChunkGenerator: only what the mod and the stand-ins call.
package net.minecraft.world.level.levelgen;

import com.example.pregen.mixin.NoiseBasedChunkGeneratorInvoker;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * The stand-in's terrain: in each column, the ground block up to a height, the sea fluid from
 * there up to the sea level, air above. The height is the sea level plus up to 32 blocks either
 * way, from the level's terrain noise (its router's final density, made from the world seed).
 * The one feature is a short bar of the ground block above the highest ground, reaching over the
 * chunk's east edge. There are no caves, structures or mobs.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator implements NoiseBasedChunkGeneratorInvoker {
    private static final int RELIEF = 32;
    private static final int BAR = 5;

    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    /** Saved as its settings, so that two generators with the same settings encode the same. */
    @Override
    protected Codec<? extends ChunkGenerator> codec() {
        return new Codec<NoiseBasedChunkGenerator>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, NoiseBasedChunkGenerator generator) {
                NoiseGeneratorSettings value = generator.settings.value();
                DataResult<T> block = BlockState.CODEC.encodeStart(ops, value.defaultBlock());
                DataResult<T> fluid = BlockState.CODEC.encodeStart(ops, value.defaultFluid());
                if (block.result().isEmpty() || fluid.result().isEmpty()) {
                    return DataResult.error(() -> "Unencodable blocks in " + value);
                }
                Map<T, T> map = new LinkedHashMap<>();
                map.put(ops.createString("type"), ops.createString("minecraft:noise"));
                map.put(ops.createString("min_y"), ops.createString(Integer.toString(value.noiseSettings().minY())));
                map.put(ops.createString("height"), ops.createString(Integer.toString(value.noiseSettings().height())));
                map.put(ops.createString("sea_level"), ops.createString(Integer.toString(value.seaLevel())));
                map.put(ops.createString("default_block"), block.result().get());
                map.put(ops.createString("default_fluid"), fluid.result().get());
                return DataResult.success(ops.createMap(map));
            }

            // Parsing always fails here, unlike Minecraft, whose codec reads and writes the
            // generator as its biome source and settings holder; the encoder above writes a few
            // settings fields instead.
            @Override
            public <T> DataResult<NoiseBasedChunkGenerator> parse(DynamicOps<T> ops, T input) {
                return DataResult.error(() -> "The stand-in reads no generator from data");
            }
        };
    }

    @Override
    public CompletableFuture<ChunkAccess> createBiomes(Executor executor, RandomState random, Blender blender,
                                                      StructureManager structures, ChunkAccess chunk) {
        return CompletableFuture.supplyAsync(() -> {
            doCreateBiomes(blender, random, structures, chunk);
            return chunk;
        }, executor);
    }

    private void doCreateBiomes(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        // Blender and structures are ignored, unlike Minecraft, which resolves biomes through the
        // blender and samples climate through the chunk's NoiseChunk.
        chunk.fillBiomesFromNoise(getBiomeSource(), random.sampler());
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Executor executor, Blender blender, RandomState random,
                                                       StructureManager structures, ChunkAccess chunk) {
        NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
        int minCellY = Mth.floorDiv(noise.minY(), noise.getCellHeight());
        int cellCountY = Mth.floorDiv(noise.height(), noise.getCellHeight());
        if (cellCountY <= 0) {
            return CompletableFuture.completedFuture(chunk);
        }
        // Minecraft also acquires each chunk section to be filled before the fill and releases
        // them once it completes; this stub takes no such lock.
        return CompletableFuture.supplyAsync(
                () -> doFill(blender, structures, random, chunk, minCellY, cellCountY), executor);
    }

    /** Fills the cells from {@code minCellY} up, {@code cellCountY} of them, and the two worldgen heightmaps. */
    private ChunkAccess doFill(Blender blender, StructureManager structures, RandomState random, ChunkAccess chunk,
                               int minCellY, int cellCountY) {
        // Minecraft's doFill samples density cell by cell through a NoiseChunk and its aquifer;
        // this one places ground or fluid from one noise height per column and makes no
        // NoiseChunk.
        NoiseGeneratorSettings value = settings.value();
        int cellHeight = value.noiseSettings().getCellHeight();
        int minY = minCellY * cellHeight;
        int maxY = minY + cellCountY * cellHeight;
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        ChunkPos pos = chunk.getPos();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int ground = groundHeight(random, pos.getMinBlockX() + x, pos.getMinBlockZ() + z);
                int top = Math.min(maxY, Math.max(ground, value.seaLevel()));
                for (int y = minY; y < top; y++) {
                    BlockState state = y < ground ? value.defaultBlock() : value.defaultFluid();
                    LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
                    section.setBlockState(x, y & 15, z, state, false);
                    oceanFloor.update(x, y, z, state);
                    surface.update(x, y, z, state);
                }
            }
        }
        return chunk;
    }

    /** The first height above the ground of a column. */
    private int groundHeight(RandomState random, int x, int z) {
        double noise = random.router().finalDensity().compute(new DensityFunction.SinglePointContext(x, 0, z));
        return settings.value().seaLevel() + (int) Math.round(noise * RELIEF);
    }

    /** The stand-in's terrain has no surface layer: the ground block reaches the top. */
    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
    }

    /** There are no caves to carve. */
    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
                             StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    /**
     * A bar of {@value #BAR} ground blocks along x, placed where the world seed and the chunk's
     * position pick, above the highest ground: it starts in the chunk's east part and ends in the
     * next chunk east, as Minecraft's features reach up to one chunk beyond their own.
     */
    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        // Minecraft's NoiseBasedChunkGenerator keeps ChunkGenerator's version, which places
        // structures and biome features; this override places only the bar.
        ChunkPos pos = chunk.getPos();
        RandomSource random = RandomSource.create(level.getSeed() ^ pos.toLong());
        int x = pos.getMinBlockX() + 16 - BAR + 1 + random.nextInt(BAR - 1);
        int y = settings.value().seaLevel() + RELIEF + 1 + random.nextInt(8);
        int z = pos.getMinBlockZ() + random.nextInt(16);
        for (int i = 0; i < BAR; i++) {
            level.setBlock(new BlockPos(x + i, y, z), settings.value().defaultBlock(), 2);
        }
    }

    /** There are no mobs to spawn. */
    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
    }

    /** The height a heightmap of the type would have in the column, computed without a chunk. */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState random) {
        NoiseGeneratorSettings value = settings.value();
        NoiseSettings noise = value.noiseSettings().clampToHeightAccessor(heights);
        int minY = noise.minY();
        int maxY = minY + noise.height();
        int ground = Math.max(minY, Math.min(maxY, groundHeight(random, x, z)));
        int sea = Math.max(minY, Math.min(maxY, value.seaLevel()));
        if (sea > ground && type.isOpaque().test(value.defaultFluid())) {
            return sea;
        }
        return type.isOpaque().test(value.defaultBlock()) ? ground : minY;
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    @Override
    public int getMinY() {
        return settings.value().noiseSettings().minY();
    }

    @Override
    public int getGenDepth() {
        return settings.value().noiseSettings().height();
    }

    @Override
    public void callDoCreateBiomes(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        doCreateBiomes(blender, random, structures, chunk);
    }

    @Override
    public ChunkAccess callDoFill(Blender blender, StructureManager structures, RandomState random, ChunkAccess chunk,
                                  int minCellY, int cellCountY) {
        return doFill(blender, structures, random, chunk, minCellY, cellCountY);
    }
}
