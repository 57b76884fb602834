// Stand-in for Minecraft's LevelChunkTicks: only what the mod calls.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** The ticks of a loaded chunk; the saved ones it was loaded with become due on {@link #unpack}. */
public class LevelChunkTicks implements TickAccess {
    private final List<ScheduledTick<?>> ticks = new ArrayList<>();
    private List<SavedTick<?>> pending;

    public LevelChunkTicks() {
        this(List.of());
    }

    public LevelChunkTicks(List<SavedTick<?>> pending) {
        this.pending = new ArrayList<>(pending);
    }

    public synchronized void unpack(long gameTime) {
        if (pending != null) {
            long order = 0;
            for (SavedTick<?> tick : pending) {
                ticks.add(tick.unpack(gameTime, order++));
            }
            pending = null;
        }
    }

    @Override
    public synchronized void schedule(ScheduledTick<?> tick) {
        // Every tick is kept here, duplicates included, where Minecraft's skips a tick whose type
        // and position are already scheduled.
        ticks.add(tick);
    }

    public synchronized Stream<ScheduledTick<?>> getAll() {
        return List.copyOf(ticks).stream();
    }
}
