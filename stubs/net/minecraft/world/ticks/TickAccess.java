// Stand-in for Minecraft's TickAccess: only what the mod calls.
package net.minecraft.world.ticks;

/**
 * Where ticks are scheduled. Not generic here: the mod casts tick containers to the raw types and
 * hands their ticks on, which only compiles when the tick containers carry no type parameter.
 */
public interface TickAccess {
    void schedule(ScheduledTick<?> tick);
}
