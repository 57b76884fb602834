// Stand-in for Minecraft's ChunkSkyLightSources: only what the mod calls.
package net.minecraft.world.level.lighting;

import java.util.Arrays;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * For each column of a chunk, the lowest y that sees the sky: one above the highest block that is
 * not air. Until filled, every column sees the sky from the bottom of the world.
 */
public class ChunkSkyLightSources {
    private final int minY;
    private final int[] lowest = new int[256];

    public ChunkSkyLightSources(LevelHeightAccessor height) {
        this.minY = height.getMinBuildHeight();
        Arrays.fill(lowest, minY);
    }

    public void fillFrom(ChunkAccess chunk) {
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                update(chunk, x, z);
            }
        }
    }

    /** Rescans one column (chunk-local x, z) after a block in it changed; all-air sections are skipped whole. */
    public void update(ChunkAccess chunk, int x, int z) {
        LevelChunkSection[] sections = chunk.getSections();
        for (int index = sections.length - 1; index >= 0; index--) {
            if (sections[index].hasOnlyAir()) {
                continue;
            }
            for (int y = 15; y >= 0; y--) {
                // Any block that is not air ends the column here, glass included; Minecraft's
                // stops only at blocks that hold back sky light.
                if (!sections[index].getBlockState(x, y, z).isAir()) {
                    lowest[z << 4 | x] = (chunk.getSectionYFromSectionIndex(index) << 4) + y + 1;
                    return;
                }
            }
        }
        lowest[z << 4 | x] = minY;
    }

    public int getLowestSourceY(int x, int z) {
        return lowest[(z & 15) << 4 | (x & 15)];
    }
}
