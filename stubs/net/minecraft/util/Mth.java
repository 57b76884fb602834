// Stand-in for Minecraft's Mth: only what the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int floorDiv(int dividend, int divisor) {
        return Math.floorDiv(dividend, divisor);
    }

    /** The smallest int not below the value. */
    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }

    /** Bits needed to hold values 0..value-1, at least 0: ceillog2(5) = 3. */
    public static int ceillog2(int value) {
        return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(value - 1);
    }
}
