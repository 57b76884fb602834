// Stand-in for Minecraft's StructureTemplateManager: only what the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/**
 * Loads structure templates for the generation steps. The stand-in world has no structures; the
 * mod only passes the manager on to the steps.
 */
public class StructureTemplateManager {
}
