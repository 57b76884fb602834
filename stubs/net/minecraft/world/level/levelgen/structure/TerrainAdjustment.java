// Stand-in for Minecraft's TerrainAdjustment: only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

/** How a structure piece reshapes the terrain around it. */
public enum TerrainAdjustment {
    /**
     * Only NONE here; Minecraft's enum also has the bury and beard adjustments.
     */
    NONE
}
