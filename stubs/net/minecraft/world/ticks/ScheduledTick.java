// Stand-in for Minecraft's ScheduledTick: only what the mod calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** A tick due at a game time; {@code subTickOrder} orders ticks due at the same time. */
public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick, int priority, long subTickOrder) {
}
