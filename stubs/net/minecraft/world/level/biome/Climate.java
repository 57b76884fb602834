// Stand-in for Minecraft's Climate: only what the mod and the stand-ins call.
package net.minecraft.world.level.biome;

/** Climate sampling for biome sources. */
public final class Climate {

    private Climate() {}

    /**
     * Samples the climate at a position for a biome source. The stand-in's biome sources need no
     * climate, so it carries nothing.
     */
    public static final class Sampler {
    }
}
