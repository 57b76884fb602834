// Stand-in for Minecraft's CommandBuildContext: what argument types may look up while the tree is built.
package net.minecraft.commands;

public interface CommandBuildContext {
}
