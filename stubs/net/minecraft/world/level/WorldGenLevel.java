// Stand-in for Minecraft's WorldGenLevel: only what the mod and the stand-ins call.
package net.minecraft.world.level;

/** The level a generation step writes into. */
public interface WorldGenLevel extends LevelReader {
}
