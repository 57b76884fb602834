// Stand-in for Minecraft's ChunkGenerator: only what the mod calls.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Makes a level's terrain, one part per generation step (see {@link ChunkStatus}). */
public abstract class ChunkGenerator {
    /** Encodes a generator through its own codec; generators are not read back. */
    public static final Codec<ChunkGenerator> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ChunkGenerator generator) {
            // Writes no type key, unlike Minecraft's dispatch codec, which names the generator's
            // type beside its fields.
            return encode(generator.codec(), ops, generator);
        }

        @Override
        public <T> DataResult<ChunkGenerator> parse(DynamicOps<T> ops, T input) {
            // Always fails here; Minecraft's codec reads a generator back by its type.
            return DataResult.error(() -> "The stand-in reads no generator from data");
        }
    };

    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    @SuppressWarnings("unchecked")
    private static <G extends ChunkGenerator, T> DataResult<T> encode(Codec<G> codec, DynamicOps<T> ops,
            ChunkGenerator generator) {
        return codec.encodeStart(ops, (G) generator);
    }

    protected abstract Codec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /**
     * Abstract here; Minecraft's generator has a default that fills the chunk's biomes from its
     * biome source.
     */
    public abstract CompletableFuture<ChunkAccess> createBiomes(Executor executor, RandomState random, Blender blender,
        StructureManager structures, ChunkAccess chunk);

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Executor executor, Blender blender, RandomState random,
        StructureManager structures, ChunkAccess chunk);

    public abstract void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random,
        ChunkAccess chunk);

    public abstract void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
        StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step);

    public abstract void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures);

    public abstract void spawnOriginalMobs(WorldGenRegion region);

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState random);

    public abstract int getSeaLevel();

    public abstract int getMinY();

    public abstract int getGenDepth();
}
