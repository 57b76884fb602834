// Stand-in for Minecraft's BiomeResolver: only what the stand-ins call.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Gives the biome of a quart position, for filling a chunk's biomes. */
public interface BiomeResolver {

    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
