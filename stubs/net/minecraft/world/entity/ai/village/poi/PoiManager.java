// Stand-in for Minecraft's PoiManager: a level's points of interest (beds, workstations, ...). The
// stand-in's blocks have none, so there is nothing to bring in line.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class PoiManager {
    public void checkConsistencyWithBlocks(SectionPos section, LevelChunkSection blocks) {
    }
}
