// Stand-in for Mojang's OctahedralGroup: only what the mod calls.
package com.mojang.math;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;

/**
 * Rotations of a block about the vertical axis, each a 2x2 matrix on (x, z). The table of
 * rotated directions is built on first use, as in Minecraft.
 */
public enum OctahedralGroup {
    IDENTITY(1, 0, 0, 1),
    ROT_90_Y_POS(0, -1, 1, 0),
    ROT_180_FACE_XZ(-1, 0, 0, -1),
    /**
     * Only the four turns about the y axis, where Minecraft's group has all 48 rotations and
     * reflections.
     */
    ROT_90_Y_NEG(0, 1, -1, 0);

    // New x = xx * x + xz * z, new z = zx * x + zz * z.
    private final int xx;
    private final int xz;
    private final int zx;
    private final int zz;
    private volatile Map<Direction, Direction> rotated;

    OctahedralGroup(int xx, int xz, int zx, int zz) {
        this.xx = xx;
        this.xz = xz;
        this.zx = zx;
        this.zz = zz;
    }

    public Direction rotate(Direction direction) {
        Map<Direction, Direction> table = rotated;
        if (table == null) {
            table = new EnumMap<>(Direction.class);
            for (Direction from : Direction.values()) {
                table.put(from, Direction.fromDelta(
                        xx * from.getStepX() + xz * from.getStepZ(),
                        from.getStepY(),
                        zx * from.getStepX() + zz * from.getStepZ()));
            }
            rotated = table;
        }
        return table.get(direction);
    }
}
