// Stand-in for Minecraft's WorldData: what the world as a whole was created with.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    WorldOptions worldGenOptions();

    ServerLevelData overworldData();

    boolean isDebugWorld();
}
