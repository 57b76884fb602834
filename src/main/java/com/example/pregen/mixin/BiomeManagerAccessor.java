/*
 * Gives read access to the two values the biome zoom depends on, the noise biome source and the
 * zoom seed, and to the private distance function the zoom uses for each surrounding cell. With
 * all three, code outside BiomeManager can repeat its biome pick for a position.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The inputs of the biome zoom, so a copy of the manager can make the same pick. */
@Mixin(BiomeManager.class)
public interface BiomeManagerAccessor {
    @Accessor("noiseBiomeSource")
    BiomeManager.NoiseBiomeSource pregen$getNoiseBiomeSource();

    @Accessor("biomeZoomSeed")
    long pregen$getBiomeZoomSeed();

    /**
     * The manager's distance of a position to one of the eight surrounding noise cells. Mixin
     * replaces this body when it weaves; unwoven, as on the stand-in host, the private method is
     * reached by reflection.
     */
    @Invoker("getFiddledDistance")
    static double pregen$fiddledDistance(long seed, int x, int y, int z, double xFraction, double yFraction,
            double zFraction) {
        // The lookup and setAccessible are repeated on every call, with nothing cached. Any
        // reflective failure, including an exception thrown inside the method, is rethrown as
        // AssertionError.
        try {
            java.lang.reflect.Method method = BiomeManager.class.getDeclaredMethod("getFiddledDistance",
                    long.class, int.class, int.class, int.class, double.class, double.class, double.class);
            method.setAccessible(true);
            return (double) method.invoke(null, seed, x, y, z, xFraction, yFraction, zFraction);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
