// Stand-in for Minecraft's Biome: only what the mod and the stand-ins call.
package net.minecraft.world.level.biome;

/** A biome. The mod only passes biomes around in holders and compares them; Biomes names them. */
public final class Biome {
}
