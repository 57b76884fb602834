// Stand-in for Minecraft's BuiltInRegistries: only what the mod and the stand-ins call.
package net.minecraft.core.registries;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * The registries, filled when this class loads. In Minecraft biomes, dimension types and
 * dimensions come from data packs; the stand-in has none, so its overworld and nether are
 * registered here too. {@code RegistryAccess.fromRegistryOfRegistries(REGISTRY)} gives a
 * server all of them.
 */
public final class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(new ResourceLocation("root")));
    public static final MappedRegistry<Block> BLOCK = add(Registries.BLOCK);
    public static final MappedRegistry<Fluid> FLUID = add(Registries.FLUID);

    static {
        // Only these blocks and fluids are registered, numbered in this order; Minecraft's
        // registries hold every block and fluid, flowing water and lava among them, so their ids
        // differ.
        register(BLOCK, Registries.BLOCK, "air", Blocks.AIR);
        register(BLOCK, Registries.BLOCK, "stone", Blocks.STONE);
        register(BLOCK, Registries.BLOCK, "water", Blocks.WATER);
        register(BLOCK, Registries.BLOCK, "lava", Blocks.LAVA);
        register(FLUID, Registries.FLUID, "empty", Fluids.EMPTY);
        register(FLUID, Registries.FLUID, "water", Fluids.WATER);
        register(FLUID, Registries.FLUID, "lava", Fluids.LAVA);

        MappedRegistry<Biome> biomes = add(Registries.BIOME);
        Holder<Biome> plains = biomes.register(Biomes.PLAINS, new Biome());

        MappedRegistry<DimensionType> types = add(Registries.DIMENSION_TYPE);
        Holder<DimensionType> overworld = register(types, Registries.DIMENSION_TYPE, "overworld",
                new DimensionType(true, -64, 384));
        Holder<DimensionType> nether = register(types, Registries.DIMENSION_TYPE, "the_nether",
                new DimensionType(false, 0, 256));

        MappedRegistry<LevelStem> stems = add(Registries.LEVEL_STEM);
        // Both generators get a fixed plains biome source here, where Minecraft's overworld and
        // nether pick among many biomes by noise.
        stems.register(LevelStem.OVERWORLD, new LevelStem(overworld, new NoiseBasedChunkGenerator(
                new FixedBiomeSource(plains), Holder.direct(new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2),
                        Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), 63)))));
        stems.register(LevelStem.NETHER, new LevelStem(nether, new NoiseBasedChunkGenerator(
                new FixedBiomeSource(plains), Holder.direct(new NoiseGeneratorSettings(new NoiseSettings(0, 128, 1, 2),
                        Blocks.STONE.defaultBlockState(), Blocks.LAVA.defaultBlockState(), 32)))));
    }

    private BuiltInRegistries() {}

    @SuppressWarnings("unchecked")
    private static <T> MappedRegistry<T> add(ResourceKey<Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        REGISTRY.register((ResourceKey<Registry<?>>) (Object) key, registry);
        return registry;
    }

    private static <T> Holder<T> register(MappedRegistry<T> registry, ResourceKey<Registry<T>> key, String name, T value) {
        return registry.register(ResourceKey.create(key, new ResourceLocation(name)), value);
    }
}
