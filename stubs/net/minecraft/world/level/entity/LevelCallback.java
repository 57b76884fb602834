// Stand-in for Minecraft's LevelCallback: only what the mod calls (a type; the stand-in's entity manager calls nothing on it).
package net.minecraft.world.level.entity;

/**
 * Minecraft declares the entity lifecycle callbacks here. This stub declares none.
 */
public interface LevelCallback<T> {
}
