// Stand-in for Minecraft's WorldOptions: only what the mod and the stand-ins call.
package net.minecraft.world.level.levelgen;

/** The world's generation options, chosen when it is made. */
public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
