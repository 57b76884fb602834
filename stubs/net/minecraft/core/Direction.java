// Stand-in for Minecraft's Direction: only what the mod and the stand-ins call.
package net.minecraft.core;

/** The six faces of a block, each a unit step along one axis. */
public enum Direction {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    /** The direction with the given steps, or null when none has them. */
    public static Direction fromDelta(int x, int y, int z) {
        for (Direction direction : values()) {
            if (direction.stepX == x && direction.stepY == y && direction.stepZ == z) {
                return direction;
            }
        }
        return null;
    }
}
