// Stand-in for Minecraft's Blender: only what the mod calls.
package net.minecraft.world.level.levelgen.blending;

import net.minecraft.server.level.WorldGenRegion;

/**
 * Blends new terrain into chunks saved by older versions. The stand-in never has such chunks, so
 * every region gets the empty blender, which changes nothing.
 */
public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {}

    public static Blender empty() {
        return EMPTY;
    }

    public static Blender of(WorldGenRegion region) {
        return EMPTY;
    }
}
