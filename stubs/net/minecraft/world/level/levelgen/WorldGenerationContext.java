// Stand-in for Minecraft's WorldGenerationContext: only what the mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

/** The height range generation works in, for resolving vertical anchors. */
public class WorldGenerationContext {
    private final int height;

    public WorldGenerationContext(LevelHeightAccessor level) {
        // Uses the level's height only; Minecraft's also takes the generator and keeps the smaller
        // of its depth and the level's height.
        this.height = level.getHeight();
    }

    public int getGenDepth() {
        return height;
    }
}
