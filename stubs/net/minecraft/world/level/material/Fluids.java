// Stand-in for Minecraft's Fluids: only the fluids the stand-ins use.
package net.minecraft.world.level.material;

/** The fluids; BuiltInRegistries registers them under their names. */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = new Fluid();
    public static final Fluid LAVA = new Fluid();

    private Fluids() {}
}
