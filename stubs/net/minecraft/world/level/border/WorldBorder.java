// Stand-in for Minecraft's WorldBorder: only what the mod reads. A new world's border is the largest.
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public double getSize() {
        return size;
    }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void setSize(double size) {
        // Only stores the size; Minecraft's also tells the border's listeners.
        this.size = size;
    }
}
