package com.example.pregen.terrain;

/** What an aquifer can prove about a whole noise cell, implemented on the aquifer by a mixin. */
public interface AquiferAirProof {
    /** True only if every position of the cell with non-positive density is air. */
    boolean pregen$airAtNonPositiveDensity(int minX, int minY, int minZ, int width, int height);

    /** True when the aquifer's fluid depends on Y alone. */
    boolean pregen$fluidByYOnly();

    /** Called once when the noise fill that uses this aquifer ends. */
    void pregen$endFill();
}
