package com.example.pregen.terrain;

/** What an aquifer can prove about a whole noise cell, implemented on the aquifer by a mixin. */
public interface AquiferAirProof {
    /** True only if every position of the cell with non-positive density is air. */
    boolean pregen$airAtNonPositiveDensity(int minX, int minY, int minZ, int width, int height);

    /**
     * True when the aquifer's fluid depends on Y alone: what it gives at a non-positive density is
     * then the same at every X and Z, so one column of a cell proves air for the whole cell.
     */
    boolean pregen$fluidByYOnly();

    /** Called once when the noise fill that uses this aquifer ends. */
    void pregen$endFill();
}
