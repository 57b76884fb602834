/*
 * Wraps three calls inside doFill. Before each cell is selected, pregen$settle tries to decide the
 * cell's blocks without sampling. If it succeeds, only the cell corners are selected and the cell
 * is marked settled for this thread, so the per-block state query answers air and the fill writes
 * nothing. Otherwise the cell is selected as usual and the mark is cleared. When the fill ends,
 * the mark is cleared and the aquifer, if it is an AquiferAirProof, is told the fill is over. The
 * static flag only spares thread-local reads before the first settled cell anywhere.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.AquiferAirProof;
import com.example.pregen.terrain.BlockBits;
import com.example.pregen.terrain.NoiseChunkCells;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Skips the per-block work of noise cells whose blocks are known beforehand, and tells the aquifer
 * when the noise fill that uses it is over.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NoiseBasedChunkGeneratorMixin {

    /** Per thread, the noise chunk whose current cell is already settled; its blocks write nothing more. */
    @Unique private static final ThreadLocal<NoiseChunk> pregen$SETTLED = new ThreadLocal<>();
    /** Set once any cell has been settled, so fills before that pay no thread-local read per block. */
    @Unique private static boolean pregen$settling;

    /**
     * A settled cell is only pointed at, as Minecraft's selection would, without filling its caches,
     * which none of its blocks reads; any other cell is selected as usual.
     */
    @Redirect(
            method = "doFill",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/NoiseChunk;selectCellYZ(II)V"))
    private void pregen$selectCell(NoiseChunk noiseChunk, int cellY, int cellZ, Blender blender,
            StructureManager structures, RandomState random, ChunkAccess chunk, int minCellY, int cellCountY) {
        // When pregen$settle returns true, the cell's blocks are already decided (and, for a solid
        // cell, already written), so the usual selection and its cache filling are skipped.
        if (pregen$settle(noiseChunk, cellY, cellZ, random, chunk, minCellY)) {
            ((NoiseChunkCells) noiseChunk).pregen$selectCorners(cellY, cellZ);
            // Once true, the flag stays true for the rest of the run on every thread, and from
            // then on every cell selection and block query reads the thread-local.
            pregen$settling = true;
            pregen$SETTLED.set(noiseChunk);
            return;
        }
        // Clears the mark so a settled cell's air answer does not carry over into this sampled
        // cell of the same noise chunk.
        if (pregen$settling) {
            pregen$SETTLED.set(null);
        }
        noiseChunk.selectCellYZ(cellY, cellZ);
    }

    /** Air writes nothing, which is all a block of a settled cell still needs. */
    @Redirect(
            method = "doFill",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/NoiseChunk;getInterpolatedState()Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState pregen$cellState(NoiseChunk noiseChunk) {
        // Comparing identity keeps a mark left by another noise chunk on this thread from
        // affecting this one.
        if (pregen$settling && pregen$SETTLED.get() == noiseChunk) {
            return Blocks.AIR.defaultBlockState();
        }
        return noiseChunk.getInterpolatedState();
    }

    /**
     * True when every block of the cell is known without sampling it: all air, or all the default
     * block, which is then written here. Without structures or blending the density is the router's
     * final density alone, within its bounds; where those bounds leave the sign open, the cell is
     * filled as usual.
     */
    @Unique
    private boolean pregen$settle(NoiseChunk noiseChunk, int cellY, int cellZ, RandomState random, ChunkAccess chunk,
            int minCellY) {
        // Cell 0 is the last of its column, and the lowest of the last column ends the fill: it is
        // always sampled, so the aquifer's last answer, which endFill replays, is Minecraft's.
        if (cellY == 0 || !(noiseChunk instanceof NoiseChunkCells cells) || !cells.pregen$plain()
                || !(noiseChunk.aquifer() instanceof AquiferAirProof proof)
                || !TerrainGenerationContext.isActive() || !WorldgenCompat.fastNoiseFillAllowed()
                || !WorldgenCompat.aquiferOptimizationAllowed()) {
            return false;
        }
        NoiseChunkAccessor cell = (NoiseChunkAccessor) noiseChunk;
        int width = cell.pregen$getCellWidth();
        int height = cell.pregen$getCellHeight();
        int x = cell.pregen$getCellStartBlockX();
        // Block coordinates of the cell's lowest corner. y comes from the absolute cell index:
        // with minCellY -8, cellY 3 and height 8, it is (-8+3)*8 = -40. z is the chunk's lowest
        // block Z plus whole cells, and x is the noise chunk's current cell start.
        int y = (minCellY + cellY) * height;
        int z = chunk.getPos().getMinBlockZ() + cellZ * width;
        // maxValue and minValue bound every value the function can return, so a sign test on them
        // holds for every block of the cell.
        DensityFunction density = random.router().finalDensity();
        // Non-positive everywhere: each block is what the aquifer gives there, air if it proves so.
        // With fluid by Y alone, one column of the cell answers for all of it.
        if (density.maxValue() <= 0.0) {
            // Only a true from the proof settles the cell. Nothing is written here, because the
            // settled blocks are answered as air, which the fill skips.
            return proof.pregen$airAtNonPositiveDensity(x, y, z, proof.pregen$fluidByYOnly() ? 1 : width, height);
        }
        // Positive everywhere: the aquifer gives nothing, and without ore veins each block is the
        // default block. fillAir declines, leaving the cell to the usual fill, unless the cell lies
        // in one section, is still all air and the block has no fluid.
        NoiseGeneratorSettings settings = ((NoiseBasedChunkGenerator) (Object) this).generatorSettings().value();
        BlockState block = settings.defaultBlock();
        // Writing !(min > 0) rather than min <= 0 also sends a NaN bound to the usual fill.
        // fillAir gets section-local coordinates: for y = -40, the section comes from
        // getSectionIndex, and y & 15 = 8, because -40 = -48 + 8.
        if (!(density.minValue() > 0.0) || settings.oreVeinsEnabled()
                || !BlockBits.fillAir(chunk.getSection(chunk.getSectionIndex(y)), x & 15, y & 15, z & 15, width, height, block)) {
            return false;
        }
        // The heightmap updates of the blocks written, in the fill's order.
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        // Top-down, then x, then z, so each column's first update is its highest block: a cell of
        // height 8 at y -40 starts at y -33. The & 15 turns block X and Z into chunk-local columns
        // from 0 to 15.
        for (int blockY = y + height - 1; blockY >= y; blockY--) {
            for (int blockX = x; blockX < x + width; blockX++) {
                for (int blockZ = z; blockZ < z + width; blockZ++) {
                    oceanFloor.update(blockX & 15, blockY, blockZ & 15, block);
                    surface.update(blockX & 15, blockY, blockZ & 15, block);
                }
            }
        }
        // True makes the caller point at the corners and mark the cell settled. The fill's block
        // queries then answer air over the default block just written, and air writes nothing.
        return true;
    }

    /** The fill's last call on its noise chunk; later users of the aquifer, such as carvers, get its full answers. */
    @Redirect(
            method = "doFill",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/NoiseChunk;stopInterpolation()V"))
    private void pregen$endFill(NoiseChunk noiseChunk) {
        noiseChunk.stopInterpolation();
        // Clears this thread's mark at the end of every fill, so no settled state from this fill
        // reaches the next one.
        if (pregen$settling) {
            pregen$SETTLED.set(null);
        }
        if (noiseChunk.aquifer() instanceof AquiferAirProof proof) {
            // Runs for every fill whose aquifer carries the proof, whether or not any cell was
            // settled and whatever the gates say.
            proof.pregen$endFill();
        }
    }
}
