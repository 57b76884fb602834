// Stand-in for Minecraft's BiomeSource: only what the mod and the stand-ins call.
package net.minecraft.world.level.biome;

/** Where a generator takes its biomes from. */
public abstract class BiomeSource implements BiomeResolver {
}
