// Stand-in for Minecraft's Difficulty: only what the mod and the stand-ins call.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
