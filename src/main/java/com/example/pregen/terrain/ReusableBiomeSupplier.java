/*
 * Lets one supplier object serve every block in place of a new memoized lambda. reset stores the
 * coordinates and drops the cached biome. The first get afterwards writes them into the shared
 * mutable position and applies the lookup function, and later gets return the cached holder. reset
 * must come before each block's gets, or they answer for the previous block.
 */
package com.example.pregen.terrain;

import com.google.common.base.Supplier;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * One biome supplier for a surface rule context, pointed at each new position instead of memoizing a
 * new lambda per block. Like the memoized lambda, it looks the biome up once, on the first get after
 * a reset, through the context's own mutable position.
 */
public final class ReusableBiomeSupplier implements Supplier<Holder<Biome>> {

    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.reusableBiomeSupplier", "true"));

    private final Function<BlockPos, Holder<Biome>> biomes;
    private final BlockPos.MutableBlockPos pos;
    private int x, y, z;
    private Holder<Biome> biome;

    public ReusableBiomeSupplier(Function<BlockPos, Holder<Biome>> biomes, BlockPos.MutableBlockPos pos) {
        this.biomes = biomes;
        this.pos = pos;
    }

    public void reset(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        // Null means "not yet looked up"; a lookup that itself returns null is therefore repeated
        // on every get.
        this.biome = null;
    }

    @Override
    public Holder<Biome> get() {
        Holder<Biome> biome = this.biome;
        if (biome == null) {
            // The position is set only now, as the memoized lambda does when it is first asked.
            biome = biomes.apply(pos.set(x, y, z));
            this.biome = biome;
        }
        return biome;
    }
}
