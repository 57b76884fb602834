/*
 * Keeps, for aquifer sampling, the twelve cell centers a position is compared with, and refills
 * them only when the position moves into a different window of cells. findNearest ranks those
 * centers by squared distance and leaves the nearest three in public fields for the caller to read
 * right after. isAboveAllFluid compares y with the window's highest fluid level, which is computed
 * on first use and forgotten on each window change. Both calls share this mutable window state
 * without locking.
 */
package com.example.pregen.terrain;

import java.util.function.LongToIntFunction;

import net.minecraft.core.BlockPos;

/**
 * The aquifer centers around a position, kept while the samples stay in the same window of grid
 * cells. Cells are 16 blocks wide and 12 high, and a cell's center lies in its first 10 blocks in X
 * and Z and its first 9 in Y. A position is compared with the two cells on either side of it in X
 * and in Z, and with three cells in Y: {@link #findNearest} is the aquifer's nearest-center search
 * over those twelve, and {@link #isAboveAllFluid} tells when none of them can give anything but air.
 */
public final class AquiferCenterCache {

    /** The center of a grid cell, as a packed block position. */
    @FunctionalInterface
    public interface Location {
        /**
         * Takes grid cell indices and returns that cell's center in BlockPos.asLong form, since
         * findNearest decodes it with BlockPos.getX, getY and getZ.
         */
        long at(int gridX, int gridY, int gridZ);
    }

    /**
     * Blocks above the highest fluid level from which no pair of centers can push a non-positive
     * density above zero: the pressure between two air levels falls below -2 only from the fifth
     * block above the higher one, and below -2 the barrier noise is not added, so the pressure stays
     * negative.
     */
    static final int MARGIN = 5;

    /**
     * Two X cells, times three Y cells, times two Z cells.
     */
    private static final int CANDIDATES = 12;

    private final Location location;
    /**
     * Maps a packed center to its fluid level. It is called for all twelve centers each time the
     * highest level is recomputed.
     */
    private final LongToIntFunction fluidLevel;

    private final long[] centers = new long[CANDIDATES];
    /** The window's first cell; MAX_VALUE until a window is loaded. */
    private int windowX = Integer.MAX_VALUE, windowY, windowZ;
    /** The highest fluid level of the window, computed on first need. */
    private int highestLevel;
    /**
     * Cleared on every window change, so the next isAboveAllFluid fetches the levels again.
     */
    private boolean highestKnown;

    /**
     * Results of the last findNearest, ordered nearest first and valid until the next call.
     */
    public long firstPosition, secondPosition, thirdPosition;
    public int firstDistance, secondDistance, thirdDistance;

    public AquiferCenterCache(Location location, LongToIntFunction fluidLevel) {
        this.location = location;
        this.fluidLevel = fluidLevel;
    }

    /**
     * Both public methods call this first, so their results always refer to the window of the
     * position passed in.
     */
    private void window(int x, int y, int z) {
        // Example: x = 20 gives cell 0 (centers 0 to 9) and cell 1 (centers 16 to 25), and x = 21
        // gives cells 1 and 2.
        int gridX = Math.floorDiv(x - 5, 16);
        // Example: y = 10 gives floorDiv(11, 12) = 0, so rows -1, 0 and 1 cover centers from -12
        // up to 20.
        int gridY = Math.floorDiv(y + 1, 12);
        int gridZ = Math.floorDiv(z - 5, 16);
        // Same window: the centers and any known highest level stay as they are.
        if (gridX == windowX && gridY == windowY && gridZ == windowZ) {
            return;
        }
        // The order, X then Y then Z, is the order of the search, which decides ties.
        int i = 0;
        for (int dx = 0; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = 0; dz <= 1; dz++) {
                    centers[i++] = location.at(gridX + dx, gridY + dy, gridZ + dz);
                }
            }
        }
        windowX = gridX;
        windowY = gridY;
        windowZ = gridZ;
        highestKnown = false;
    }

    /**
     * True when y is at least {@link #MARGIN} above the fluid level of every center the position is
     * compared with, so that the aquifer answers air for any non-positive density there.
     */
    public boolean isAboveAllFluid(int x, int y, int z) {
        window(x, y, z);
        if (!highestKnown) {
            // The MIN_VALUE start is always replaced, since all twelve levels are read.
            int highest = Integer.MIN_VALUE;
            for (long center : centers) {
                highest = Math.max(highest, fluidLevel.applyAsInt(center));
            }
            highestLevel = highest;
            highestKnown = true;
        }
        // Example: a highest level of 62 makes y = 67 and above true, and y = 66 false.
        return y >= highestLevel + MARGIN;
    }

    /**
     * The three centers nearest to the position, by squared distance. On a tie the later center of
     * the search order goes first, as each candidate is compared with {@code >=}.
     */
    public void findNearest(int x, int y, int z) {
        window(x, y, z);
        // Comparing with >= against twelve candidates always fills all three slots, so the zero
        // positions below are never returned.
        int first = Integer.MAX_VALUE;
        int second = Integer.MAX_VALUE;
        int third = Integer.MAX_VALUE;
        long firstAt = 0L;
        long secondAt = 0L;
        long thirdAt = 0L;
        for (long center : centers) {
            int dx = BlockPos.getX(center) - x;
            int dy = BlockPos.getY(center) - y;
            int dz = BlockPos.getZ(center) - z;
            // Offsets stay within two cells of the position, so the squares cannot overflow an
            // int.
            int distance = dx * dx + dy * dy + dz * dz;
            // A new nearest pushes the old first and second down one place, and the old third
            // drops out.
            if (first >= distance) {
                thirdAt = secondAt;
                secondAt = firstAt;
                firstAt = center;
                third = second;
                second = first;
                first = distance;
            } else if (second >= distance) {
                thirdAt = secondAt;
                secondAt = center;
                third = second;
                second = distance;
            } else if (third >= distance) {
                thirdAt = center;
                third = distance;
            }
        }
        // Written only after every candidate is ranked.
        firstPosition = firstAt;
        secondPosition = secondAt;
        thirdPosition = thirdAt;
        firstDistance = first;
        secondDistance = second;
        thirdDistance = third;
    }
}
