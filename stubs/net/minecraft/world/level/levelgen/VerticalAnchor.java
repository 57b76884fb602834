// Stand-in for Minecraft's VerticalAnchor: only what the mod calls.
package net.minecraft.world.level.levelgen;

/** A height given relative to the bottom or top of the generated range, or absolutely. */
public interface VerticalAnchor {

    int resolveY(WorldGenerationContext context);
}
