// Stand-in for Minecraft's UpgradeData: only what the mod calls.
package net.minecraft.world.level.chunk;

/** Data for upgrading a chunk saved by an older version; the stand-in's chunks never need any. */
public final class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {
    }
}
