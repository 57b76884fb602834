/*
 * Speeds up noise chunk filling in several independent ways. When built for a 16-block-wide chunk
 * without blending or structures, edge corner columns go through a SharedCorners obtained for the
 * RandomState. Levels above a per-column exact count are skipped and left as NaN. The wrap visitor
 * is memoized, functions that bypass lookup are wrapped directly, and column-constant shifted
 * noises get a column cache. Preliminary surface levels can be served from and saved to a
 * SharedSurfaceLevels built from the router. The NoiseChunkCells methods let other code reposition
 * the chunk at a given cell or corner level before sampling.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.ColumnCachedDensity;
import com.example.pregen.terrain.CornerLevels;
import com.example.pregen.terrain.NoiseChunkCells;
import com.example.pregen.terrain.NoiseChunkWrap;
import com.example.pregen.terrain.OnceInputs;
import com.example.pregen.terrain.SharedCorners;
import com.example.pregen.terrain.SharedSurfaceLevels;
import com.example.pregen.terrain.TerrainGenerationContext;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shortcuts for noise chunk filling: shared chunk-edge corner columns, partial column
 * fills up to known levels, memoized density function wrapping and shared preliminary
 * surface levels.
 */
@Mixin(NoiseChunk.class)
public abstract class NoiseChunkMixin implements NoiseChunkCells {
    @Shadow @Final int firstNoiseX;
    @Shadow @Final int firstNoiseZ;
    @Shadow @Final private int firstCellX;
    @Shadow @Final private int firstCellZ;
    @Shadow @Final int cellWidth;
    @Shadow @Final private int cellCountXZ;
    @Shadow @Final int cellHeight;
    @Shadow @Final private int cellNoiseMinY;
    @Shadow @Final List<NoiseChunk.NoiseInterpolator> interpolators;
    /**
     * These cell start coordinates and counters are written by pregen$selectCorners and
     * pregen$atCornerLevel to move the chunk without its normal cell iteration.
     */
    @Shadow private int cellStartBlockX;
    @Shadow private int cellStartBlockY;
    @Shadow private int cellStartBlockZ;
    @Shadow private long arrayInterpolationCounter;
    @Shadow private long interpolationCounter;
    @Shadow private int inCellY;
    @Shadow private int arrayIndex;

    @Shadow private DensityFunction wrapNew(DensityFunction function) {
        throw new AssertionError();
    }

    /**
     * Non-null only when the constructor conditions in pregen$shareCorners all held; otherwise
     * every column is filled locally.
     */
    @Unique private SharedCorners pregen$corners;
    @Unique private NoiseChunkWrap.Memo pregen$memo;
    /** True when there is no blending and no structure piece or junction. */
    @Unique private boolean pregen$plain;
    /** Number of known lowest levels per cell column, indexed [cellX][cellZ]. */
    @Unique private int[] pregen$exactLevels;
    @Unique private CornerLevels pregen$cornerLevels;
    @Unique private SharedSurfaceLevels pregen$levels;

    @Override
    public void pregen$selectCorners(int cellY, int cellZ) {
        // Points every interpolator and the cell's block bounds at the given cell.
        for (NoiseChunk.NoiseInterpolator interpolator : this.interpolators) {
            ((NoiseInterpolatorAccessor) interpolator).pregen$selectCellYZ(cellY, cellZ);
        }
        // For example, cellY 2 with cellNoiseMinY -8 and cellHeight 8 gives block Y (2 - 8) * 8 =
        // -48. X is left as the current cell's value.
        this.cellStartBlockY = (cellY + this.cellNoiseMinY) * this.cellHeight;
        this.cellStartBlockZ = (this.firstCellZ + cellZ) * this.cellWidth;
        this.arrayInterpolationCounter += 2L;
    }

    @Override
    public boolean pregen$plain() {
        return this.pregen$plain;
    }

    @Override
    public void pregen$setExactLevels(int[] levels) {
        this.pregen$exactLevels = levels;
    }

    @Override
    public DensityFunction.FunctionContext pregen$atCornerLevel(int level) {
        // Positions this chunk at the bottom of the given corner level.
        this.cellStartBlockY = (level + this.cellNoiseMinY) * this.cellHeight;
        // Sets arrayIndex to the level and inCellY to 0 so that the chunk, used as a context,
        // reports the bottom of that level.
        this.interpolationCounter += 1L;
        this.inCellY = 0;
        this.arrayIndex = level;
        return (NoiseChunk) (Object) this;
    }

    @Unique
    private void pregen$fillLevels(
            NoiseChunk.NoiseInterpolator interpolator,
            double[] column,
            DensityFunction.ContextProvider provider,
            int count
    ) {
        // When every level is needed, or more are requested than exist, this is the interpolator's
        // ordinary fill.
        if (count >= column.length) {
            interpolator.fillArray(column, provider);
            return;
        }
        // Only the lowest count levels are sampled; the levels above are left NaN.
        if (count > 0) {
            if (this.pregen$cornerLevels == null) {
                this.pregen$cornerLevels = new CornerLevels(this);
            }
            double[] lowest = new double[count];
            ((NoiseInterpolatorAccessor) interpolator).pregen$getNoiseFiller()
                    .fillArray(lowest, this.pregen$cornerLevels.first(count));
            System.arraycopy(lowest, 0, column, 0, count);
        }
        Arrays.fill(column, count, column.length, Double.NaN);
    }

    @Unique
    private static boolean pregen$shortcuts() {
        // All three switches must be on. Otherwise wrapping, mapping and router inputs behave as
        // without these shortcuts.
        return NoiseChunkWrap.enabled && TerrainGenerationContext.isActive() && WorldgenCompat.noiseChunkWrapAllowed();
    }

    @Unique
    private DensityFunction.Visitor pregen$memoized(DensityFunction.Visitor wrap) {
        if (!pregen$shortcuts()) {
            return wrap;
        }
        // The memo is built around the first visitor passed in and then returned for every later
        // call on this chunk.
        if (this.pregen$memo == null) {
            this.pregen$memo = new NoiseChunkWrap.Memo(wrap);
        }
        return this.pregen$memo;
    }

    @Inject(
            method = "<init>",
            at = @At("RETURN")
    )
    private void pregen$shareCorners(
            int cellCountXZ,
            RandomState randomState,
            int firstBlockX,
            int firstBlockZ,
            NoiseSettings noiseSettings,
            DensityFunctions.BeardifierOrMarker beardifier,
            NoiseGeneratorSettings settings,
            Aquifer.FluidPicker globalFluidPicker,
            Blender blender,
            CallbackInfo ci
    ) {
        // Plain: no blending and no structure pieces or junctions.
        this.pregen$plain = blender == Blender.empty() && (
                !(beardifier instanceof BeardifierAccessor structures)
                        || (!structures.pregen$getPieceIterator().hasNext()
                                && !structures.pregen$getPieceIterator().hasPrevious()
                                && !structures.pregen$getJunctionIterator().hasNext()
                                && !structures.pregen$getJunctionIterator().hasPrevious()));
        // Corner sharing needs a chunk exactly 16 blocks wide, for example 4 cells of 4 blocks. It
        // also needs the plain case, an active terrain context and the fast fill switch.
        if (cellCountXZ * this.cellWidth != 16 || blender != Blender.empty()
                || !TerrainGenerationContext.isActive()
                || !(beardifier instanceof BeardifierAccessor pieces)
                || pieces.pregen$getPieceIterator().hasNext()
                || pieces.pregen$getPieceIterator().hasPrevious()
                || pieces.pregen$getJunctionIterator().hasNext()
                || pieces.pregen$getJunctionIterator().hasPrevious()
                || !WorldgenCompat.fastNoiseFillAllowed()) {
            return;
        }
        this.pregen$corners = SharedCorners.of(randomState);
    }

    /**
     * Replaces the interpolator column fill of {@link NoiseChunk#fillSlice}: columns on
     * the chunk's edges go through the shared corners, and known levels limit how much
     * of a column is sampled.
     */
    @Redirect(
            method = "fillSlice",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/NoiseChunk$NoiseInterpolator;fillArray([DLnet/minecraft/world/level/levelgen/DensityFunction$ContextProvider;)V"
            ),
            require = 0
    )
    private void pregen$fillCornerColumn(
            NoiseChunk.NoiseInterpolator interpolator,
            double[] column,
            DensityFunction.ContextProvider provider
    ) {
        SharedCorners corners = this.pregen$corners;
        int x = this.cellStartBlockX;
        int z = this.cellStartBlockZ;
        // With exact levels set, only that many of the lowest levels are filled.
        int[] exact = this.pregen$exactLevels;
        // Indexes a flat array with cellCountXZ + 1 entries per X row, one for each corner column.
        // For example, with cellWidth 4, firstCellX 10, firstCellZ 10 and cellCountXZ 4, block x
        // 48 and z 52 give 2 * 5 + 3 = 13.
        int count = exact == null ? column.length : Math.min(column.length,
                exact[(x / this.cellWidth - this.firstCellX) * (this.cellCountXZ + 1) + z / this.cellWidth - this.firstCellZ]);
        // Edge columns lie on the chunk's first corner line or 16 blocks past it, the same lines a
        // neighbouring chunk's edges use.
        boolean edgeX = x == this.firstCellX * this.cellWidth || x == this.firstCellX * this.cellWidth + 16;
        boolean edgeZ = z == this.firstCellZ * this.cellWidth || z == this.firstCellZ * this.cellWidth + 16;
        // Columns on both edges pass 4 to fill and columns on one edge pass 2. The lambda is the
        // local fill, handed to SharedCorners as its fallback.
        if (corners != null && (edgeX || edgeZ)) {
            corners.fill(
                    x,
                    z,
                    this.interpolators.indexOf(interpolator),
                    this.interpolators.size(),
                    edgeX && edgeZ ? 4 : 2,
                    column,
                    count,
                    () -> pregen$fillLevels(interpolator, column, provider, count)
            );
        } else {
            pregen$fillLevels(interpolator, column, provider, count);
        }
    }

    /** Functions that need no lookup are wrapped directly. */
    @Inject(
            method = "wrap",
            at = @At("HEAD"),
            cancellable = true
    )
    private void pregen$wrapWithoutLookup(DensityFunction function, CallbackInfoReturnable<DensityFunction> cir) {
        // Checked before the normal lookup, so a function that bypasses lookup is wrapped fresh
        // each time it is met.
        if (NoiseChunkWrap.bypassesLookup(function) && pregen$shortcuts()) {
            cir.setReturnValue(this.wrapNew(function));
        }
    }

    /** Maps density functions with the memoized wrapping visitor. */
    @Redirect(
            method = {"<init>", "cachedClimateSampler"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/DensityFunction;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/DensityFunction;"
            ),
            require = 0
    )
    private DensityFunction pregen$mapFunction(DensityFunction function, DensityFunction.Visitor wrap) {
        return function.mapAll(pregen$memoized(wrap));
    }

    /** Maps the noise router with the memoized wrapping visitor and sets up shared surface levels. */
    @Redirect(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/NoiseRouter;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/NoiseRouter;"
            ),
            require = 0
    )
    private NoiseRouter pregen$mapRouter(NoiseRouter router, DensityFunction.Visitor wrap) {
        // Shared surface levels are set up only without blending. OnceInputs replaces the router
        // only when the shortcuts are active.
        if (SharedSurfaceLevels.enabled && ((NoiseChunkAccessor) this).pregen$getBlender() == Blender.empty()) {
            this.pregen$levels = SharedSurfaceLevels.of(router);
        }
        NoiseRouter source = OnceInputs.enabled && pregen$shortcuts() ? OnceInputs.of(router) : router;
        return source.mapAll(pregen$memoized(wrap));
    }

    /** Returns an already known surface level without computing it. */
    @Inject(method = "computePreliminarySurfaceLevel", require = 0, at = @At("HEAD"), cancellable = true)
    private void pregen$knownSurfaceLevel(long column, CallbackInfoReturnable<Integer> cir) {
        SharedSurfaceLevels levels = this.pregen$levels;
        if (levels == null) {
            return;
        }
        // A null result means the level is unknown, and the original computation runs.
        Integer known = levels.known(column);
        if (known != null) {
            cir.setReturnValue(known);
        }
    }

    /** Remembers each computed surface level. */
    @Inject(method = "computePreliminarySurfaceLevel", require = 0, at = @At("RETURN"))
    private void pregen$rememberSurfaceLevel(long column, CallbackInfoReturnable<Integer> cir) {
        SharedSurfaceLevels levels = this.pregen$levels;
        if (levels != null) {
            // Saves the computed level so later calls for the same column can be answered by
            // pregen$knownSurfaceLevel.
            levels.remember(column, cir.getReturnValueI());
        }
    }

    /** Wraps shifted noises that are constant per column in a column cache. */
    @Inject(method = "wrapNew", at = @At("RETURN"), cancellable = true)
    private void pregen$cacheColumnConstant(DensityFunction function, CallbackInfoReturnable<DensityFunction> cir) {
        DensityFunction wrapped = cir.getReturnValue();
        // Only shifted noise results are considered, and only while terrain generation is active
        // with the fast fill allowed.
        if (!(wrapped instanceof ShiftedNoiseAccessor) || !TerrainGenerationContext.isActive()
                || !WorldgenCompat.fastNoiseFillAllowed()) {
            return;
        }
        DensityFunction cached = ColumnCachedDensity.wrapIfColumnConstant(
                wrapped, QuartPos.toBlock(this.firstNoiseX), QuartPos.toBlock(this.firstNoiseZ));
        if (cached != wrapped) {
            cir.setReturnValue(cached);
        }
    }
}
