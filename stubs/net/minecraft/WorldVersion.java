// Stand-in for Minecraft's WorldVersion: only what the mod calls.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

/** The game version a world is saved with. */
public interface WorldVersion {
    String getName();

    DataVersion getDataVersion();
}
