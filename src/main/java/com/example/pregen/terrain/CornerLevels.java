/*
 * Serves density-function contexts at a noise chunk's corner levels, positioning the chunk through
 * pregen$atCornerLevel for each level asked. The count set by first bounds fillAllDirectly, so
 * first must be called before each fill; while count is still 0 a fill writes nothing, and entries
 * at and above the count keep whatever the array already held.
 */
package com.example.pregen.terrain;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Fills only the lowest levels of a corner column: a context provider over a noise chunk's corner
 * levels, like the chunk's own slice provider but stopping after {@link #first} levels.
 */
public final class CornerLevels implements DensityFunction.ContextProvider {

    private final NoiseChunkCells cells;
    private int count;

    public CornerLevels(NoiseChunkCells cells) {
        this.cells = cells;
    }

    /** Limits the next fills to the lowest {@code count} levels. */
    public CornerLevels first(int count) {
        this.count = count;
        return this;
    }

    @Override
    public DensityFunction.FunctionContext forIndex(int level) {
        return cells.pregen$atCornerLevel(level);
    }

    @Override
    public void fillAllDirectly(double[] values, DensityFunction function) {
        for (int level = 0; level < count; level++) {
            values[level] = function.compute(cells.pregen$atCornerLevel(level));
        }
    }
}
