// Stand-in for Minecraft's DataVersion: the save format's version number and series.
package net.minecraft.world.level.storage;

public class DataVersion {
    private final int version;
    private final String series;

    public DataVersion(int version, String series) {
        this.version = version;
        this.series = series;
    }

    public int getVersion() {
        return version;
    }
}
