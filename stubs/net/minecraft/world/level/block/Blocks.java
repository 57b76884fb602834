// Stand-in for Minecraft's Blocks: only the blocks the mod and the stand-ins name.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluids;

/** The blocks; BuiltInRegistries registers them under their names. */
public final class Blocks {
    // Air first, so that it has palette id 0 as in Minecraft.
    public static final Block AIR = new Block(true, false, Fluids.EMPTY.defaultFluidState());
    public static final Block STONE = new Block(false, true, Fluids.EMPTY.defaultFluidState());
    /**
     * One state here; Minecraft's liquid blocks have sixteen level states.
     */
    public static final Block WATER = new Block(false, false, Fluids.WATER.defaultFluidState());
    public static final Block LAVA = new Block(false, false, Fluids.LAVA.defaultFluidState());

    private Blocks() {}
}
