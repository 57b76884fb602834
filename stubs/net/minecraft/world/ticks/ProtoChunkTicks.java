// Stand-in for Minecraft's ProtoChunkTicks: only what the mod calls.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

/** The ticks of a chunk still generating, kept as saved ticks until the chunk is loaded. */
public class ProtoChunkTicks implements TickAccess {
    private final List<SavedTick<?>> ticks = new ArrayList<>();

    @Override
    public synchronized void schedule(ScheduledTick<?> tick) {
        // Duplicates are kept here, where Minecraft's skips a type already saved at that position.
        ticks.add(new SavedTick<>(tick.type(), tick.pos(), 0, tick.priority()));
    }

    public synchronized List<SavedTick<?>> scheduledTicks() {
        return List.copyOf(ticks);
    }
}
