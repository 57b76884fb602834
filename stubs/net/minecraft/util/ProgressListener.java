// Stand-in for Minecraft's ProgressListener: only what the mod calls (a type; ServerLevel.save takes one).
package net.minecraft.util;

/**
 * This declares no methods, unlike Minecraft's, which declares progress callbacks.
 */
public interface ProgressListener {
}
