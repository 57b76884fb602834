package com.example.pregen.terrain;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Cell-level control of a noise chunk's fill, implemented on the noise chunk by a mixin. */
public interface NoiseChunkCells {
    /** Points the interpolators and the cell bounds at a cell without filling the cell's caches. */
    void pregen$selectCorners(int cellY, int cellZ);

    /** True when there is no blending and no structure piece or junction. */
    boolean pregen$plain();

    /** Per corner column ([cornerX][cornerZ], flattened), how many of the lowest levels are sampled; null for all. */
    void pregen$setExactLevels(int[] levels);

    /** Positions the chunk at the bottom of a corner level and returns it as the context there. */
    DensityFunction.FunctionContext pregen$atCornerLevel(int level);
}
