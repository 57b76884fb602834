// Stand-in for Minecraft's PositionalRandomFactory: only what the mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** Gives the same random sequence for the same position. */
public interface PositionalRandomFactory {

    RandomSource at(int x, int y, int z);
}
