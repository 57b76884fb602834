// Stand-in for Minecraft's SectionPos: only what the mod and the stand-ins call.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

/** A 16x16x16 section of the world, packed like BlockPos (x and z 22 bits, y 20 bits). */
public record SectionPos(int x, int y, int z) {

    public static SectionPos of(ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.x, sectionY, chunk.z);
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public long asLong() {
        return asLong(x, y, z);
    }

    public static int x(long packed) {
        return (int) (packed << 0 >> 42);
    }

    public static int y(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int z(long packed) {
        return (int) (packed << 22 >> 42);
    }

    public ChunkPos chunk() {
        return new ChunkPos(x, z);
    }
}
