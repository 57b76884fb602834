/*
 * Gives structure influence a per-cell shortcut while terrain generation is active and the fast
 * noise fill is allowed. On the first such fill, the mixin copies every rigid piece and jigsaw
 * junction into a CellBeards, which is kept for the rest of this beardifier's life. For each cell
 * it asks that object which beardifier applies. It then writes zeros, fills from the chosen
 * beardifier, or falls back to filling from itself. Any failed condition takes the plain direct
 * fill.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.CellBeards;
import com.example.pregen.terrain.TerrainGenerationContext;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Fills structure influence per noise cell: cells that no structure piece reaches
 * get a zero-filled array, other cells are filled from the beardifier picked for
 * that cell.
 */
@Mixin(Beardifier.class)
public abstract class BeardifierMixin implements DensityFunctions.BeardifierOrMarker {
    @Shadow @Final private ObjectListIterator<Beardifier.Rigid> pieceIterator;
    @Shadow @Final private ObjectListIterator<JigsawJunction> junctionIterator;

    @Unique private CellBeards pregen$cells;

    @Override
    public void fillArray(double[] output, DensityFunction.ContextProvider provider) {
        // All four conditions must hold, and the provider must be a NoiseChunk, because the cell
        // bounds are read through its accessor.
        if (CellBeards.enabled && provider instanceof NoiseChunk noiseChunk && TerrainGenerationContext.isActive()
                && WorldgenCompat.fastNoiseFillAllowed()) {
            CellBeards cells = this.pregen$cells;
            if (cells == null) {
                // Built once, on the first qualifying fill, from full copies of both lists. The
                // double cast through Object is needed because this class is not statically a
                // Beardifier.
                cells = new CellBeards((Beardifier) (Object) this, pregen$all(this.pieceIterator), pregen$all(this.junctionIterator));
                this.pregen$cells = cells;
            }
            NoiseChunkAccessor access = (NoiseChunkAccessor) noiseChunk;
            Beardifier near = cells.forCell(access.pregen$getCellStartBlockX(), access.pregen$getCellStartBlockY(), access.pregen$getCellStartBlockZ(), access.pregen$getCellWidth(), access.pregen$getCellHeight());
            if (near == null) {
                Arrays.fill(output, 0.0);
                return;
            }
            // The identity comparison with this keeps a self-pick from re-entering the shortcut. A
            // self-pick falls through to the direct fill below.
            if (near != (Object) this) {
                // Another beardifier was chosen for this cell: fill with it instead.
                provider.fillAllDirectly(output, near);
                return;
            }
        }
        provider.fillAllDirectly(output, this);
    }

    /** Collects all elements of a list iterator, leaving it rewound. */
    @Unique
    private static <T> List<T> pregen$all(ObjectListIterator<T> iterator) {
        // Rewinds first, so every element is collected even if the iterator was partly consumed.
        // The second rewind leaves it at the start, so the beardifier's own later iteration still
        // sees every element.
        iterator.back(Integer.MAX_VALUE);
        List<T> all = new ArrayList<>();
        while (iterator.hasNext()) {
            all.add(iterator.next());
        }
        iterator.back(Integer.MAX_VALUE);
        return all;
    }
}
