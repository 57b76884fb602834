// Stand-in for Minecraft's NoiseSettings: only what the mod and the stand-ins call.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.LevelHeightAccessor;

/** The height range a generator fills and the size of its noise cells, in quarts. */
public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {

    public int getCellHeight() {
        return QuartPos.toBlock(noiseSizeVertical);
    }

    public int getCellWidth() {
        return QuartPos.toBlock(noiseSizeHorizontal);
    }

    /** These settings cut to the part of the range that the level or chunk also has. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor heights) {
        int min = Math.max(minY, heights.getMinBuildHeight());
        int max = Math.min(minY + height, heights.getMaxBuildHeight());
        return new NoiseSettings(min, max - min, noiseSizeHorizontal, noiseSizeVertical);
    }
}
