// Stand-in for Minecraft's FluidState: only what the mod and the stand-ins call.
package net.minecraft.world.level.material;

/** The fluid in a block; the empty fluid where there is none. */
public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }
}
