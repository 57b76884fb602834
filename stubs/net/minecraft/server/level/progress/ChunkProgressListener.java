// Stand-in for Minecraft's ChunkProgressListener: told of spawn preparation; the mod passes one that ignores it.
package net.minecraft.server.level.progress;

/**
 * This declares no methods, unlike Minecraft's, which declares the progress callbacks.
 */
public interface ChunkProgressListener {
}
