// Stand-in for Minecraft's DerivedLevelData: a level other than the overworld reads the overworld's
// data and changes none of it.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public class DerivedLevelData implements ServerLevelData {
    private final WorldData worldData;
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.worldData = worldData;
        this.wrapped = wrapped;
    }

    @Override
    public int getXSpawn() {
        return wrapped.getXSpawn();
    }

    @Override
    public int getYSpawn() {
        return wrapped.getYSpawn();
    }

    @Override
    public int getZSpawn() {
        return wrapped.getZSpawn();
    }

    @Override
    public void setSpawn(BlockPos spawn, float angle) {
    }

    @Override
    public long getGameTime() {
        return wrapped.getGameTime();
    }

    @Override
    public void setGameTime(long time) {
    }

    @Override
    public long getDayTime() {
        return wrapped.getDayTime();
    }

    @Override
    public void setDayTime(long time) {
    }
}
