// Stand-in for Minecraft's ServerLevelData: a level's spawn and clock.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface ServerLevelData {
    int getXSpawn();

    int getYSpawn();

    int getZSpawn();

    void setSpawn(BlockPos spawn, float angle);

    long getGameTime();

    void setGameTime(long time);

    long getDayTime();

    void setDayTime(long time);
}
