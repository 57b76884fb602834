// Stand-in for Minecraft's DifficultyInstance: only what the mod calls.
package net.minecraft.world;

/** The difficulty at a place and time: the level's setting, the day and how long players stayed. */
public class DifficultyInstance {
    private final Difficulty base;
    private final long levelTime;
    private final long chunkInhabitedTime;
    private final float moonPhaseFactor;

    /**
     * This only stores the values, unlike Minecraft's, which computes the effective difficulty
     * here.
     */
    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonPhaseFactor) {
        this.base = base;
        this.levelTime = levelTime;
        this.chunkInhabitedTime = chunkInhabitedTime;
        this.moonPhaseFactor = moonPhaseFactor;
    }
}
