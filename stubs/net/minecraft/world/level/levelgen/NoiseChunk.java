// Stand-in for Minecraft's NoiseChunk: only what the mod calls.
package net.minecraft.world.level.levelgen;

import com.example.pregen.mixin.NoiseChunkAccessor;
import com.example.pregen.mixin.NoiseInterpolatorAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Samples density functions over one chunk cell by cell, as Minecraft's noise fill does. The
 * stand-in's generator fills from its height field directly and makes none; the mod reads a noise
 * chunk's current cell through {@link NoiseChunkAccessor}.
 */
public class NoiseChunk implements DensityFunction.ContextProvider, DensityFunction.FunctionContext, NoiseChunkAccessor {
    final int cellWidth;
    final int cellHeight;
    final int firstNoiseX;
    final int firstNoiseZ;
    private final int cellCountXZ;
    private final int cellNoiseMinY;
    private final int firstCellX;
    private final int firstCellZ;
    private final Blender blender;
    private final Aquifer aquifer;
    private final DensityFunction finalDensity;
    private boolean interpolating = true;
    final List<NoiseInterpolator> interpolators = new ArrayList<>();
    private int cellStartBlockX;
    private int cellStartBlockY;
    private int cellStartBlockZ;
    private int inCellX;
    private int inCellY;
    private int inCellZ;
    private int arrayIndex;

    public NoiseChunk(int cellCountXZ, RandomState randomState, int firstBlockX, int firstBlockZ, NoiseSettings noiseSettings,
                      DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings settings,
                      Aquifer.FluidPicker globalFluidPicker, Blender blender) {
        this.cellCountXZ = cellCountXZ;
        this.cellWidth = noiseSettings.getCellWidth();
        this.cellHeight = noiseSettings.getCellHeight();
        this.cellNoiseMinY = Math.floorDiv(noiseSettings.minY(), cellHeight);
        this.firstCellX = Math.floorDiv(firstBlockX, cellWidth);
        this.firstCellZ = Math.floorDiv(firstBlockZ, cellWidth);
        this.firstNoiseX = QuartPos.fromBlock(firstBlockX);
        this.firstNoiseZ = QuartPos.fromBlock(firstBlockZ);
        this.blender = blender;
        // Always disabled, unlike Minecraft, which builds a full aquifer when the generator
        // settings enable aquifers.
        this.aquifer = Aquifer.createDisabled(globalFluidPicker);
        // Used unwrapped, unlike Minecraft, which maps the final density through the chunk's own
        // wrapping so cache markers become caches and interpolated parts become
        // NoiseInterpolators.
        this.finalDensity = randomState.router().finalDensity();
        this.cellStartBlockX = firstCellX * cellWidth;
        this.cellStartBlockZ = firstCellZ * cellWidth;
    }

    @Override
    public int blockX() {
        return cellStartBlockX + inCellX;
    }

    @Override
    public int blockY() {
        return cellStartBlockY + inCellY;
    }

    @Override
    public int blockZ() {
        return cellStartBlockZ + inCellZ;
    }

    /** The bottom of the cell {@code index} levels above the lowest, in the current column. */
    @Override
    public DensityFunction.FunctionContext forIndex(int index) {
        cellStartBlockY = (index + cellNoiseMinY) * cellHeight;
        inCellY = 0;
        arrayIndex = index;
        return this;
    }

    @Override
    public void fillAllDirectly(double[] values, DensityFunction function) {
        for (int i = 0; i < values.length; i++) {
            values[i] = function.compute(forIndex(i));
        }
    }

    /** Starts the fill at the chunk's first column of cells. */
    public void initializeForFirstCellX() {
        interpolating = true;
        cellStartBlockX = firstCellX * cellWidth;
    }

    /** Moves every interpolator, and the chunk, to a cell of the current column. */
    public void selectCellYZ(int cellY, int cellZ) {
        for (NoiseInterpolator interpolator : interpolators) {
            interpolator.selectCellYZ(cellY, cellZ);
        }
        cellStartBlockY = (cellY + cellNoiseMinY) * cellHeight;
        cellStartBlockZ = (firstCellZ + cellZ) * cellWidth;
    }

    /** The block at the current position: what the aquifer makes of the density there, null where solid. */
    public BlockState getInterpolatedState() {
        // Minecraft goes through the chunk's block state rule, which can also place ore veins;
        // this stub asks the aquifer alone.
        return aquifer.computeSubstance(this, finalDensity.compute(this));
    }

    public Aquifer aquifer() {
        return aquifer;
    }

    /** Ends the fill: no more cells are interpolated. */
    public void stopInterpolation() {
        interpolating = false;
    }

    @Override
    public int pregen$getCellStartBlockX() {
        return cellStartBlockX;
    }

    @Override
    public int pregen$getCellStartBlockY() {
        return cellStartBlockY;
    }

    @Override
    public int pregen$getCellStartBlockZ() {
        return cellStartBlockZ;
    }

    @Override
    public int pregen$getCellWidth() {
        return cellWidth;
    }

    @Override
    public int pregen$getCellHeight() {
        return cellHeight;
    }

    @Override
    public Blender pregen$getBlender() {
        return blender;
    }

    /** Samples one function at the corners of a column of cells. */
    public class NoiseInterpolator implements NoiseInterpolatorAccessor {
        private final DensityFunction noiseFiller;

        public NoiseInterpolator(DensityFunction noiseFiller) {
            this.noiseFiller = noiseFiller;
            interpolators.add(this);
        }

        /** Fills a column of corner values at the current column. */
        public void fillArray(double[] values, DensityFunction.ContextProvider provider) {
            provider.fillAllDirectly(values, noiseFiller);
        }

        /** Moves the chunk to a cell of the current x column. */
        void selectCellYZ(int cellY, int cellZ) {
            // Minecraft's interpolator here loads the cell's eight corner values from its filled
            // slices; this stub's only moves the chunk's cell start.
            cellStartBlockY = (cellY + cellNoiseMinY) * cellHeight;
            cellStartBlockZ = (firstCellZ + cellZ) * cellWidth;
        }

        @Override
        public DensityFunction pregen$getNoiseFiller() {
            return noiseFiller;
        }

        @Override
        public void pregen$selectCellYZ(int cellY, int cellZ) {
            selectCellYZ(cellY, cellZ);
        }
    }
}
