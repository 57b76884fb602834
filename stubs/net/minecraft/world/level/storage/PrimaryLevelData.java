// Stand-in for Minecraft's PrimaryLevelData: the world's data, kept by the overworld.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.WorldOptions;

public class PrimaryLevelData implements WorldData, ServerLevelData {
    private final WorldOptions worldOptions;
    private int xSpawn;
    private int ySpawn;
    private int zSpawn;
    private long gameTime;
    private long dayTime;

    public PrimaryLevelData(WorldOptions worldOptions) {
        this.worldOptions = worldOptions;
    }

    @Override
    public WorldOptions worldGenOptions() {
        return worldOptions;
    }

    @Override
    public ServerLevelData overworldData() {
        return this;
    }

    @Override
    public boolean isDebugWorld() {
        // Always false here, while Minecraft's answers from how the world was created.
        return false;
    }

    @Override
    public int getXSpawn() {
        return xSpawn;
    }

    @Override
    public int getYSpawn() {
        return ySpawn;
    }

    @Override
    public int getZSpawn() {
        return zSpawn;
    }

    @Override
    public void setSpawn(BlockPos spawn, float angle) {
        xSpawn = spawn.getX();
        ySpawn = spawn.getY();
        zSpawn = spawn.getZ();
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public void setGameTime(long time) {
        gameTime = time;
    }

    @Override
    public long getDayTime() {
        return dayTime;
    }

    @Override
    public void setDayTime(long time) {
        dayTime = time;
    }
}
