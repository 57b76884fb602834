// Stand-in for Minecraft's StructureManager: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.server.level.WorldGenRegion;

/**
 * Finds structure starts and references for the generation steps. The stand-in world has no
 * structures, so there is nothing to find; a region gets a manager of its own as in Minecraft.
 */
public class StructureManager {

    public StructureManager forWorldGenRegion(WorldGenRegion region) {
        return new StructureManager();
    }
}
