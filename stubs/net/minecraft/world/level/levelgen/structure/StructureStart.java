// Stand-in for Minecraft's StructureStart: only what the mod and the stand-ins use.
package net.minecraft.world.level.levelgen.structure;

/** A structure placed in the world, held by the chunk it starts in. The stand-in world has none. */
public final class StructureStart {
}
