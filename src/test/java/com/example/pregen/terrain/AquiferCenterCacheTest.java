/*
 * Checks AquiferCenterCache against a plain search of the same candidate cells. After findNearest,
 * the cache's first, second and third position and distance fields must hold the three nearest
 * centers that a brute-force sort finds, with ties ordered the same way. isAboveAllFluid must
 * switch at a fixed height above the highest fluid level among the compared cells. The cache takes
 * a Location, which maps a cell to a packed BlockPos center, and a function from a center to its
 * fluid level.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class AquiferCenterCacheTest {

    /** A center per cell as the aquifer mixin places it: 0 to 9 blocks into X and Z, 0 to 8 into Y. */
    private static long jittered(int gridX, int gridY, int gridZ) {
        long hash = (gridX * 73856093L) ^ (gridY * 19349663L) ^ (gridZ * 83492791L);
        hash = (hash ^ (hash >>> 17)) * 0x9E3779B97F4A7C15L;
        // Masking to 31 bits keeps spread non-negative, so each remainder stays in range. The
        // offsets take different parts of spread: spread 1234 gives 4 in X, 123 % 9 = 6 in Y and
        // 13 % 10 = 3 in Z. Each offset stays under the 16 and 12 block cell size, so a center
        // never leaves its cell.
        int spread = (int) ((hash >>> 20) & 0x7FFFFFFF);
        return BlockPos.asLong(gridX * 16 + spread % 10, gridY * 12 + spread / 10 % 9, gridZ * 16 + spread / 90 % 10);
    }

    /** Centers on a regular lattice, so that many positions lie at equal distances from two of them. */
    private static long even(int gridX, int gridY, int gridZ) {
        // Neighbouring centers are exactly 16 or 12 apart, so a point halfway between them, such
        // as x = 12 between centers at 4 and 20, is 8 from both.
        return BlockPos.asLong(gridX * 16 + 4, gridY * 12 + 4, gridZ * 16 + 4);
    }

    /**
     * The aquifer's search written plainly: the two cells around X and Z and the three around Y,
     * sorted by distance, a later candidate of the search order before an earlier one at equal
     * distance.
     */
    private static List<long[]> plainNearest(AquiferCenterCache.Location location, int x, int y, int z) {
        List<long[]> found = new ArrayList<>();
        int order = 0;
        // floorDiv keeps negative coordinates in the right cell. For example, x = 20 gives
        // floorDiv(15, 16) = 0, so X cells 0 and 1, and y = -1 gives Y cells -1 to 1: twelve
        // candidates in all.
        for (int gridX = Math.floorDiv(x - 5, 16); gridX <= Math.floorDiv(x - 5, 16) + 1; gridX++) {
            for (int gridY = Math.floorDiv(y + 1, 12) - 1; gridY <= Math.floorDiv(y + 1, 12) + 1; gridY++) {
                for (int gridZ = Math.floorDiv(z - 5, 16); gridZ <= Math.floorDiv(z - 5, 16) + 1; gridZ++) {
                    long center = location.at(gridX, gridY, gridZ);
                    int dx = BlockPos.getX(center) - x;
                    int dy = BlockPos.getY(center) - y;
                    int dz = BlockPos.getZ(center) - z;
                    found.add(new long[] {center, dx * dx + dy * dy + dz * dz, order++});
                }
            }
        }
        // Negating the search order sorts it descending, so of two equally near centers the one
        // met later comes first.
        found.sort(Comparator.<long[]>comparingLong(c -> c[1]).thenComparing(c -> -c[2]));
        return found;
    }

    @Test
    void findNearestEqualsThePlainSearchTiesIncluded() {
        for (AquiferCenterCache.Location location : List.<AquiferCenterCache.Location>of(
                AquiferCenterCacheTest::jittered, AquiferCenterCacheTest::even)) {
            AquiferCenterCache cache = new AquiferCenterCache(location, center -> 0);
            int ties = 0;
            // Runs across cell borders on every axis, negative coordinates included.
            for (int x = -37; x <= 37; x += 3) {
                for (int y = -30; y <= 30; y++) {
                    for (int z = -37; z <= 37; z += 2) {
                        cache.findNearest(x, y, z);
                        List<long[]> plain = plainNearest(location, x, y, z);
                        String at = x + " " + y + " " + z;
                        assertEquals(plain.get(0)[0], cache.firstPosition, at);
                        assertEquals(plain.get(1)[0], cache.secondPosition, at);
                        assertEquals(plain.get(2)[0], cache.thirdPosition, at);
                        assertEquals(plain.get(0)[1], cache.firstDistance, at);
                        assertEquals(plain.get(1)[1], cache.secondDistance, at);
                        assertEquals(plain.get(2)[1], cache.thirdDistance, at);
                        // The fourth distance counts too, because a tie between third and fourth
                        // decides which center is kept third.
                        if (plain.get(0)[1] == plain.get(1)[1] || plain.get(1)[1] == plain.get(2)[1]
                                || plain.get(2)[1] == plain.get(3)[1]) {
                            ties++;
                        }
                    }
                }
            }
            // This is asserted per layout, so both the jittered centers and the lattice must hit
            // more than 100 ties.
            assertTrue(ties > 100, "ties met: " + ties);
        }
    }

    /**
     * The rule the margin rests on, as the aquifer mixin and the cache document it: between two
     * centers whose fluid lies below the position, the pressure falls below -2 (where the barrier
     * noise is no longer added, so it stays negative) from the fifth block above the higher level;
     * at the fourth it does not, and the aquifer may turn a non-positive density solid there.
     */
    private static final int PRESSURE_BELOW_MINUS_TWO_FROM = 5;

    @Test
    void aboveAllFluidFromWhereThePressureOverTheHighestLevelIsBelowMinusTwo() {
        // Cell (1, 2, 1) holds fluid up to 30, every other cell up to 10.
        AquiferCenterCache cache = new AquiferCenterCache(AquiferCenterCacheTest::jittered,
                center -> Math.floorDiv(BlockPos.getX(center), 16) == 1 && Math.floorDiv(BlockPos.getY(center), 12) == 2
                        && Math.floorDiv(BlockPos.getZ(center), 16) == 1 ? 30 : 10);
        // At (20, 35, 20) the X and Z cells are 0 and 1 and the Y cells are 2 to 4, so cell (1, 2,
        // 1) counts. Its level is 30: y = 35 is five above it, and y = 34 only four.
        assertTrue(cache.isAboveAllFluid(20, 30 + PRESSURE_BELOW_MINUS_TWO_FROM, 20));
        assertFalse(cache.isAboveAllFluid(20, 30 + PRESSURE_BELOW_MINUS_TWO_FROM - 1, 20));
        // At z = 37 the cells compared are 2 and 3 in Z, so cell 1 and its level no longer count.
        assertTrue(cache.isAboveAllFluid(20, 30 + PRESSURE_BELOW_MINUS_TWO_FROM - 1, 37));
        // With z = 37 only level 10 remains, and y = 14 is four above it.
        assertFalse(cache.isAboveAllFluid(20, 10 + PRESSURE_BELOW_MINUS_TWO_FROM - 1, 37));
        // Back in a window with cell 1: its level is read again.
        assertFalse(cache.isAboveAllFluid(21, 30 + PRESSURE_BELOW_MINUS_TWO_FROM - 2, 36));
    }
}
