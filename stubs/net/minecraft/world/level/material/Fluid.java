// Stand-in for Minecraft's Fluid: only what the mod and the stand-ins call.
package net.minecraft.world.level.material;

/** A kind of fluid; Fluids holds the instances, compared by identity. */
public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() {
        return defaultState;
    }
}
