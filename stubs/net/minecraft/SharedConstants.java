// Stand-in for Minecraft's SharedConstants: only what the mod calls.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    /** Minecraft 1.20.4, whose saves carry data version 3700. */
    private static final WorldVersion CURRENT = new WorldVersion() {
        private final DataVersion dataVersion = new DataVersion(3700, "main");

        @Override
        public String getName() {
            return "1.20.4";
        }

        @Override
        public DataVersion getDataVersion() {
            return dataVersion;
        }
    };

    private SharedConstants() {
    }

    /**
     * Always this fixed version, where Minecraft reports the running game's own.
     */
    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
