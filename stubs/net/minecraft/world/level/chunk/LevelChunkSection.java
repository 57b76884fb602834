// Stand-in for Minecraft's LevelChunkSection: only what the mod calls.
package net.minecraft.world.level.chunk;

import com.example.pregen.mixin.LevelChunkSectionAccessor;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 16x16x16 blocks and their 4x4x4 biomes, with the counts of non-air and randomly ticking blocks
 * kept up to date on every set. Implements the mod's accessor for those counts itself, as the mixin
 * would make it.
 */
public class LevelChunkSection implements LevelChunkSectionAccessor {
    private short nonEmptyBlockCount;
    private short tickingBlockCount;
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    /** An all-air section of plains. */
    public LevelChunkSection(Registry<Biome> biomeRegistry) {
        this.states = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(),
            PalettedContainer.Strategy.SECTION_STATES);
        this.biomes = new PalettedContainer<>(biomeRegistry.asHolderIdMap(),
            biomeRegistry.getHolderOrThrow(Biomes.PLAINS), PalettedContainer.Strategy.SECTION_BIOMES);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /** @param useLocks whether to take the container's lock (Minecraft's worldgen writes go without) */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState old = useLocks ? states.getAndSet(x, y, z, state) : states.getAndSetUnchecked(x, y, z, state);
        if (!old.isAir()) {
            nonEmptyBlockCount--;
            if (old.isRandomlyTicking()) {
                tickingBlockCount--;
            }
        }
        // Fluid states are never counted here, while Minecraft's section also keeps a count of
        // randomly ticking fluids on every set and recount.
        if (!state.isAir()) {
            nonEmptyBlockCount++;
            if (state.isRandomlyTicking()) {
                tickingBlockCount++;
            }
        }
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public void recalcBlockCounts() {
        nonEmptyBlockCount = (short) states.count(state -> !state.isAir());
        tickingBlockCount = (short) states.count(state -> !state.isAir() && state.isRandomlyTicking());
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainer<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(x, y, z);
    }

    /** Fills the 4x4x4 biome cells from the resolver; x, y, z are the section's first quart. */
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int x, int y, int z) {
        for (int dx = 0; dx < 4; dx++) {
            for (int dy = 0; dy < 4; dy++) {
                for (int dz = 0; dz < 4; dz++) {
                    biomes.getAndSetUnchecked(dx, dy, dz, resolver.getNoiseBiome(x + dx, y + dy, z + dz, sampler));
                }
            }
        }
    }

    @Override
    public short pregen$getNonEmptyBlockCount() {
        return nonEmptyBlockCount;
    }

    @Override
    public void pregen$setNonEmptyBlockCount(short count) {
        nonEmptyBlockCount = count;
    }

    @Override
    public short pregen$getTickingBlockCount() {
        return tickingBlockCount;
    }

    @Override
    public void pregen$setTickingBlockCount(short count) {
        tickingBlockCount = count;
    }
}
