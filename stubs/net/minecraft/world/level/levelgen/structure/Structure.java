// Stand-in for Minecraft's Structure: only what the mod and the stand-ins use.
package net.minecraft.world.level.levelgen.structure;

/** A kind of structure, such as a village. The stand-in world has none; chunks map them to starts. */
public abstract class Structure {
}
