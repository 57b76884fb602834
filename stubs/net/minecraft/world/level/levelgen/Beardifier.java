// Stand-in for Minecraft's Beardifier: only what the mod calls.
package net.minecraft.world.level.levelgen;

import com.example.pregen.mixin.BeardifierAccessor;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * How structure pieces and jigsaw junctions push the terrain around them. The stand-in builds
 * no structures itself; what a beardifier holds, the mod reads through {@link BeardifierAccessor}.
 */
public class Beardifier implements DensityFunctions.BeardifierOrMarker, BeardifierAccessor {
    private final ObjectListIterator<Rigid> pieceIterator;
    private final ObjectListIterator<JigsawJunction> junctionIterator;

    public Beardifier(ObjectListIterator<Rigid> pieceIterator, ObjectListIterator<JigsawJunction> junctionIterator) {
        this.pieceIterator = pieceIterator;
        this.junctionIterator = junctionIterator;
    }

    /**
     * The push at a position: each piece that reshapes the terrain and each junction adds up to
     * one, falling off linearly to nothing 12 blocks from its box or junction point.
     */
    @Override
    public double compute(DensityFunction.FunctionContext context) {
        double push = 0.0;
        int x = context.blockX();
        int y = context.blockY();
        int z = context.blockZ();
        // Minecraft weights each piece by its kind of terrain adjustment using a precomputed
        // kernel, can push the terrain down as well as up, and scales junctions by 0.4. This stub
        // only adds a linear falloff over 12 blocks.
        for (Rigid piece : all(pieceIterator)) {
            if (piece.terrainAdjustment() != TerrainAdjustment.NONE) {
                BoundingBox box = piece.box();
                push += falloff(Math.max(0, Math.max(box.minX() - x, x - box.maxX())),
                        Math.max(0, Math.max(box.minY() - y, y - box.maxY())),
                        Math.max(0, Math.max(box.minZ() - z, z - box.maxZ())));
            }
        }
        for (JigsawJunction junction : all(junctionIterator)) {
            push += falloff(x - junction.getSourceX(), y - junction.getSourceGroundY(), z - junction.getSourceZ());
        }
        return push;
    }

    private static double falloff(int dx, int dy, int dz) {
        return Math.max(0.0, 1.0 - Math.sqrt(dx * dx + dy * dy + dz * dz) / 12.0);
    }

    /** Every element of the iterator, which is left rewound. */
    private static <T> java.util.List<T> all(ObjectListIterator<T> iterator) {
        iterator.back(Integer.MAX_VALUE);
        java.util.List<T> all = new java.util.ArrayList<>();
        while (iterator.hasNext()) {
            all.add(iterator.next());
        }
        iterator.back(Integer.MAX_VALUE);
        return all;
    }

    @Override
    public double minValue() {
        // Minecraft reports negative infinity here because its contributions can be negative. This
        // stub's contributions never are.
        return 0.0;
    }

    @Override
    public double maxValue() {
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        throw new UnsupportedOperationException("The stand-in's density functions are not encodable");
    }

    @Override
    public ObjectListIterator<Rigid> pregen$getPieceIterator() {
        return pieceIterator;
    }

    @Override
    public ObjectListIterator<JigsawJunction> pregen$getJunctionIterator() {
        return junctionIterator;
    }

    /** A structure piece: its box, how it reshapes the terrain, and its ground relative to the box. */
    public record Rigid(BoundingBox box, TerrainAdjustment terrainAdjustment, int groundLevelDelta) {
    }
}
