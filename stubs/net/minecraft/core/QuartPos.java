// Stand-in for Minecraft's QuartPos: only what the mod calls.
package net.minecraft.core;

/** Quart coordinates: blocks in steps of four, the grid biomes are stored on. */
public final class QuartPos {

    private QuartPos() {}

    public static int fromBlock(int block) {
        return block >> 2;
    }

    public static int toBlock(int quart) {
        return quart << 2;
    }

    /** The section (and chunk) coordinate a quart lies in. */
    public static int toSection(int quart) {
        return quart >> 2;
    }
}
