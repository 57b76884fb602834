// Stand-in for Minecraft's LevelTicks: only what the mod calls.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** A level's scheduled ticks. */
public class LevelTicks implements TickAccess {
    private final List<ScheduledTick<?>> ticks = new ArrayList<>();

    @Override
    public synchronized void schedule(ScheduledTick<?> tick) {
        ticks.add(tick);
    }

    /** Drops every tick inside the box. */
    public synchronized void clearArea(BoundingBox box) {
        ticks.removeIf(tick -> box.isInside(tick.pos().getX(), tick.pos().getY(), tick.pos().getZ()));
    }
}
