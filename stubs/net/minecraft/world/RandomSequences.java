// Stand-in for Minecraft's RandomSequences: the world's named random sequences, shared by its levels.
package net.minecraft.world;

public class RandomSequences {
    private final long worldSeed;

    public RandomSequences(long worldSeed) {
        this.worldSeed = worldSeed;
    }
}
