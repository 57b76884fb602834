// Stand-in for Minecraft's NoiseRouter: only what the mod and the stand-ins call.
package net.minecraft.world.level.levelgen;

/**
 * The density functions of a generator. The stand-in's terrain needs one: its final density is a
 * 2-D noise in [-1, 1] that NoiseBasedChunkGenerator turns into the ground height.
 */
public record NoiseRouter(DensityFunction finalDensity) {

    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(finalDensity.mapAll(visitor));
    }
}
