/*
 * Replaces the aquifer substance computation with a path that reuses cached aquifer centers while
 * terrain generation is active. During a fill, samples above every nearby fluid level are answered
 * as air, and the last such sample is kept. endFill later runs that sample through the full path,
 * where the air shortcut is turned off. Centers come from an AquiferCenterCache built from
 * pregen$location and pregen$fluidLevel. That cache is shared by computeSubstance and the
 * cell-wide air check. Pressure between two centers is computed only when their distances are
 * close enough for it to affect the result.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.AquiferAirProof;
import com.example.pregen.terrain.AquiferCenterCache;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

import org.apache.commons.lang3.mutable.MutableDouble;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Computes noise-based aquifer substances with a cache of aquifer centers, and answers
 * air directly for positions above every nearby fluid level while filling.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.Aquifer$NoiseBasedAquifer")
public abstract class NoiseBasedAquiferMixin implements AquiferAirProof {
    @Shadow @Final private Aquifer.FluidPicker globalFluidPicker;
    @Shadow @Final private PositionalRandomFactory positionalRandomFactory;
    /**
     * An entry equal to Long.MAX_VALUE has not been computed yet; pregen$location fills it on
     * first use.
     */
    @Shadow @Final private long[] aquiferLocationCache;
    @Shadow private boolean shouldScheduleFluidUpdate;
    @Shadow @Final private static double FLOWING_UPDATE_SIMULARITY;

    @Shadow private int getIndex(int x, int y, int z) {
        throw new AssertionError();
    }

    @Shadow private Aquifer.FluidStatus getAquiferStatus(long position) {
        throw new AssertionError();
    }

    @Shadow private double calculatePressure(
            DensityFunction.FunctionContext context,
            MutableDouble barrier,
            Aquifer.FluidStatus first,
            Aquifer.FluidStatus second) {
        throw new AssertionError();
    }

    /**
     * Decided once at construction. When false, computeSubstance always runs its original body.
     */
    @Unique private boolean pregen$optimized;
    @Unique private AquiferCenterCache pregen$centers;
    /**
     * 0 means not yet checked, 1 means the picker's class name starts with the generator's lambda
     * prefix, and 2 means any other picker.
     */
    @Unique private int pregen$pickerKind;
    /**
     * Starts true and is cleared by the first pregen$endFill, which disables the air shortcut for
     * the rest of this aquifer's life.
     */
    @Unique private boolean pregen$filling = true;
    /**
     * Holds the most recent sample that was answered with guessed air, for replay in
     * pregen$endFill.
     */
    @Unique private boolean pregen$flagGuessed;
    @Unique private int pregen$guessX;
    @Unique private int pregen$guessY;
    @Unique private int pregen$guessZ;
    @Unique private double pregen$guessDensity;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$enableForTerrainWorker(CallbackInfo ci) {
        this.pregen$optimized = TerrainGenerationContext.isActive()
                && WorldgenCompat.aquiferOptimizationAllowed();
    }

    @Unique
    private long pregen$location(int x, int y, int z) {
        // Computes the jittered center of a grid cell once and memoizes it by grid index. For
        // example, grid x = 2 gives a block x from 32 to 41, because the offset nextInt(10) ranges
        // over 0 to 9.
        int index = this.getIndex(x, y, z);
        long position = this.aquiferLocationCache[index];
        if (position == Long.MAX_VALUE) {
            RandomSource random = this.positionalRandomFactory.at(x, y, z);
            position = BlockPos.asLong(
                    (x * 16) + random.nextInt(10),
                    (y * 12) + random.nextInt(9),
                    (z * 16) + random.nextInt(10));
            this.aquiferLocationCache[index] = position;
        }
        return position;
    }

    @Unique
    private int pregen$fluidLevel(long centerPosition) {
        return ((FluidStatusAccessor) (Object) this.getAquiferStatus(centerPosition)).pregen$getFluidLevel();
    }

    @Unique
    private static double pregen$similarity(int first, int second) {
        // Falls linearly with the distance gap. Distances 100 and 110 give 1 - 10/25 = 0.6, and
        // any gap of 25 or more gives 0 or less.
        return 1.0D - Math.abs(second - first) / 25.0D;
    }

    @Unique
    private boolean pregen$pickerReadsOnlyY() {
        if (this.pregen$pickerKind == 0) {
            String owner = NoiseBasedChunkGenerator.class.getName() + "$$Lambda";
            this.pregen$pickerKind = this.globalFluidPicker.getClass().getName().startsWith(owner) ? 1 : 2;
        }
        return this.pregen$pickerKind == 1;
    }

    @Override
    public boolean pregen$airAtNonPositiveDensity(int minX, int minY, int minZ, int width, int height) {
        // The cell spans width blocks in X and Z and height blocks in Y; each max is inclusive.
        int maxX = minX + width - 1;
        int maxY = minY + height - 1;
        int maxZ = minZ + width - 1;

        // A picker that depends only on Y needs just one column per level.
        boolean byYOnly = this.pregen$pickerReadsOnlyY();
        // Any lava from the global picker anywhere in the cell rules out the air answer. With
        // byYOnly, only the first (x, z) of each level is tested.
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (this.globalFluidPicker.computeFluid(x, y, z).at(y).is(Blocks.LAVA)) {
                        return false;
                    }
                    if (byYOnly) {
                        break;
                    }
                }
                if (byYOnly) {
                    break;
                }
            }
        }

        // Created lazily so that both this check and computeSubstance share the same cache.
        if (this.pregen$centers == null) {
            this.pregen$centers = new AquiferCenterCache(this::pregen$location, this::pregen$fluidLevel);
        }

        // Only the four corner columns of each level are tested against the nearby fluid levels.
        for (int y = minY; y <= maxY; y++) {
            if (!this.pregen$centers.isAboveAllFluid(minX, y, minZ)
                    || !this.pregen$centers.isAboveAllFluid(maxX, y, minZ)
                    || !this.pregen$centers.isAboveAllFluid(minX, y, maxZ)
                    || !this.pregen$centers.isAboveAllFluid(maxX, y, maxZ)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean pregen$fluidByYOnly() {
        return false;
    }

    @Override
    public void pregen$endFill() {
        // The replay happens at most once, and only for an optimized aquifer that is still
        // filling.
        if (!this.pregen$optimized || !this.pregen$filling) {
            return;
        }
        this.pregen$filling = false;
        // Replays the guessed sample through computeSubstance. With filling already false, the
        // sample skips the air shortcut and takes the nearest-center path. Its returned state is
        // dropped; only its effect on shouldScheduleFluidUpdate remains.
        if (this.pregen$flagGuessed) {
            ((Aquifer) (Object) this).computeSubstance(
                    new DensityFunction.SinglePointContext(
                            this.pregen$guessX, this.pregen$guessY, this.pregen$guessZ),
                    this.pregen$guessDensity);
        }
    }

    /**
     * Decides the substance from the three nearest aquifer centers of the cache,
     * computing the pressure between them only where it can change the result.
     */
    @Inject(method = "computeSubstance", at = @At("HEAD"), cancellable = true)
    private void pregen$computeWithCachedCenters(
            DensityFunction.FunctionContext context,
            double density,
            CallbackInfoReturnable<BlockState> cir) {
        if (!this.pregen$optimized) {
            return;
        }

        int x = context.blockX();
        int y = context.blockY();
        int z = context.blockZ();
        // Cleared on every call, so only a guess made by the latest call is replayed.
        this.pregen$flagGuessed = false;
        // Positive density returns null before any fluid picker or center is consulted.
        if (density > 0.0D) {
            this.shouldScheduleFluidUpdate = false;
            cir.setReturnValue(null);
            return;
        }

        Aquifer.FluidStatus global = this.globalFluidPicker.computeFluid(x, y, z);
        if (global.at(y).is(Blocks.LAVA)) {
            this.shouldScheduleFluidUpdate = false;
            cir.setReturnValue(Blocks.LAVA.defaultBlockState());
            return;
        }

        if (this.pregen$centers == null) {
            this.pregen$centers = new AquiferCenterCache(this::pregen$location, this::pregen$fluidLevel);
        }
        AquiferCenterCache centers = this.pregen$centers;

        // The shortcut applies only while filling. After endFill, every nonpositive sample takes
        // the center path.
        if (this.pregen$filling && centers.isAboveAllFluid(x, y, z)) {
            // Above every nearby fluid level: answer air and keep this sample so that
            // endFill can run it through the full computation afterwards.
            this.pregen$flagGuessed = true;
            this.pregen$guessX = x;
            this.pregen$guessY = y;
            this.pregen$guessZ = z;
            this.pregen$guessDensity = density;
            this.shouldScheduleFluidUpdate = true;
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
            return;
        }

        // Fills the cache's first, second and third position and distance fields for this block.
        centers.findNearest(x, y, z);
        Aquifer.FluidStatus first = this.getAquiferStatus(centers.firstPosition);
        double similarity12 = pregen$similarity(centers.firstDistance, centers.secondDistance);
        BlockState state = first.at(y);
        // When the second center is too far for any blending, the first center's fluid decides the
        // result on its own.
        if (similarity12 <= 0.0D) {
            this.shouldScheduleFluidUpdate = similarity12 >= FLOWING_UPDATE_SIMULARITY;
            cir.setReturnValue(state);
            return;
        }
        // Water directly above global lava is returned at once, with a fluid update scheduled.
        if (state.is(Blocks.WATER) && this.globalFluidPicker.computeFluid(x, y - 1, z).at(y - 1).is(Blocks.LAVA)) {
            this.shouldScheduleFluidUpdate = true;
            cir.setReturnValue(state);
            return;
        }

        // One barrier holder is passed to every pressure calculation of this sample.
        MutableDouble barrier = new MutableDouble(Double.NaN);
        Aquifer.FluidStatus second = this.getAquiferStatus(centers.secondPosition);
        // Each pair's pressure is scaled by similarity12. As soon as any pair lifts density above
        // zero, the result is null.
        double pressure12 = similarity12 * this.calculatePressure(context, barrier, first, second);
        if (density + pressure12 > 0.0D) {
            this.shouldScheduleFluidUpdate = false;
            cir.setReturnValue(null);
            return;
        }

        // The third center's status is fetched here even when similarity13 turns out nonpositive,
        // because the second-third pair below may still use it.
        Aquifer.FluidStatus third = this.getAquiferStatus(centers.thirdPosition);
        double similarity13 = pregen$similarity(centers.firstDistance, centers.thirdDistance);
        if (similarity13 > 0.0D) {
            double pressure13 = similarity12 * similarity13
                    * this.calculatePressure(context, barrier, first, third);
            if (density + pressure13 > 0.0D) {
                this.shouldScheduleFluidUpdate = false;
                cir.setReturnValue(null);
                return;
            }
        }

        double similarity23 = pregen$similarity(centers.secondDistance, centers.thirdDistance);
        if (similarity23 > 0.0D) {
            double pressure23 = similarity12 * similarity23
                    * this.calculatePressure(context, barrier, second, third);
            if (density + pressure23 > 0.0D) {
                this.shouldScheduleFluidUpdate = false;
                cir.setReturnValue(null);
                return;
            }
        }

        // No pair produced positive density, so the first center's fluid state is kept and an
        // update is scheduled.
        this.shouldScheduleFluidUpdate = true;
        cir.setReturnValue(state);
    }
}
