// Stand-in for Minecraft's BlendingData: only what the mod and the stand-ins use.
package net.minecraft.world.level.levelgen.blending;

/**
 * Marks a chunk saved by a version older than the blending of new terrain into old. The stand-in
 * never writes such chunks; a chunk without it has null.
 */
public final class BlendingData {
}
