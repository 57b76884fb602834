// Stand-in for Minecraft's BoundingBox: only what the mod and the stand-ins call.
package net.minecraft.world.level.levelgen.structure;

/** A box of blocks; both corners are inside it. */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    public boolean isInside(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
}
