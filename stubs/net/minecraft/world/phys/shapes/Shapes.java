// Stand-in for Minecraft's Shapes: only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.TreeSet;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(0, 0, 0, 1, 1, 1);

    private Shapes() {}

    /** The full block. */
    public static VoxelShape block() {
        return BLOCK;
    }

    /**
     * Whether some point lies in the result of combining the two shapes. Each axis is cut at
     * every box face, and the middle of every piece is tested.
     */
    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        // Unlike Minecraft's, which throws IllegalArgumentException for an op that is true where
        // neither shape holds a point, this has no such check.
        double[] xs = cuts(first.minX, first.maxX, second.minX, second.maxX);
        double[] ys = cuts(first.minY, first.maxY, second.minY, second.maxY);
        double[] zs = cuts(first.minZ, first.maxZ, second.minZ, second.maxZ);
        for (int i = 0; i + 1 < xs.length; i++) {
            for (int j = 0; j + 1 < ys.length; j++) {
                for (int k = 0; k + 1 < zs.length; k++) {
                    double x = (xs[i] + xs[i + 1]) / 2;
                    double y = (ys[j] + ys[j + 1]) / 2;
                    double z = (zs[k] + zs[k + 1]) / 2;
                    if (op.apply(contains(first, x, y, z), contains(second, x, y, z))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static double[] cuts(double... faces) {
        TreeSet<Double> sorted = new TreeSet<>();
        for (double face : faces) {
            sorted.add(face);
        }
        return sorted.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static boolean contains(VoxelShape shape, double x, double y, double z) {
        return !shape.isEmpty() && x > shape.minX && x < shape.maxX && y > shape.minY && y < shape.maxY
                && z > shape.minZ && z < shape.maxZ;
    }
}
