// Stand-in for Minecraft's BooleanOp: only what the mod calls.
package net.minecraft.world.phys.shapes;

/** How two shapes combine at a point, given whether each holds it. */
@FunctionalInterface
public interface BooleanOp {
    BooleanOp NOT_SAME = (first, second) -> first != second;

    boolean apply(boolean first, boolean second);
}
