// Stand-in for Minecraft's ChunkTaskPriorityQueueSorter: only the message the light engine's tasks travel in.
package net.minecraft.server.level;

import java.util.function.IntSupplier;

public class ChunkTaskPriorityQueueSorter {
    public static Message<Runnable> message(Runnable task, long pos, IntSupplier level) {
        return new Message<>(task, pos, level);
    }

    /** A task for a chunk, with the chunk's priority level read when the task is queued. */
    public static final class Message<T> {
        final T task;
        final long pos;
        final IntSupplier level;

        Message(T task, long pos, IntSupplier level) {
            this.task = task;
            this.pos = pos;
            this.level = level;
        }
    }
}
