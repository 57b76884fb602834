// Stand-in for Minecraft's OreConfiguration: only what the mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

/** The configuration of an ore vein: how many blocks it has at most. */
public class OreConfiguration {
    public final int size;

    public OreConfiguration(int size) {
        this.size = size;
    }
}
