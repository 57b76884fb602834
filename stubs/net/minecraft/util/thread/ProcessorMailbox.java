// Stand-in for Minecraft's ProcessorMailbox: only what the mod calls.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runs told tasks one at a time, in order, on an executor. */
public class ProcessorMailbox<T extends Runnable> implements ProcessorHandle<T>, AutoCloseable {
    private final Queue<T> queue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean scheduled = new AtomicBoolean();
    private final Executor executor;
    private final String name;
    private volatile boolean closed;

    private ProcessorMailbox(Executor executor, String name) {
        this.executor = executor;
        this.name = name;
    }

    public static ProcessorMailbox<Runnable> create(Executor executor, String name) {
        return new ProcessorMailbox<>(executor, name);
    }

    @Override
    public void tell(T task) {
        queue.add(task);
        schedule();
    }

    private void schedule() {
        if (!closed && !queue.isEmpty() && scheduled.compareAndSet(false, true)) {
            executor.execute(this::drain);
        }
    }

    private void drain() {
        try {
            for (T task = queue.poll(); task != null && !closed; task = queue.poll()) {
                try {
                    task.run();
                } catch (RuntimeException failure) {
                    org.slf4j.LoggerFactory.getLogger(ProcessorMailbox.class).error("{} failed a task", name, failure);
                }
            }
        } finally {
            scheduled.set(false);
            // a task told while the flag was still set is picked up here
            schedule();
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return name;
    }
}
