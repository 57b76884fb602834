/*
 * Keeps a per-thread flag that isActive reports. The first enter on a thread sets the flag, and
 * only closing the OUTERMOST token that this enter returned clears it. Later enters on the same
 * thread get the NESTED token, whose close does nothing.
 */
package com.example.pregen.terrain;

/**
 * Marks the current thread as running the grid's fused terrain steps, where the terrain shortcuts
 * may apply. Entered with try-with-resources; a nested enter leaves the mark to the outermost one,
 * so an inner close does not clear it for the outer step.
 */
public final class TerrainGenerationContext implements AutoCloseable {

    private static final ThreadLocal<Boolean> ACTIVE = new ThreadLocal<>();

    private static final TerrainGenerationContext OUTERMOST = new TerrainGenerationContext(true);
    private static final TerrainGenerationContext NESTED = new TerrainGenerationContext(false);

    private final boolean outermost;

    private TerrainGenerationContext(boolean outermost) {
        this.outermost = outermost;
    }

    public static TerrainGenerationContext enter() {
        // Any stored value counts as entered; the flag is only ever set to TRUE or removed.
        if (ACTIVE.get() != null) {
            return NESTED;
        }
        ACTIVE.set(Boolean.TRUE);
        return OUTERMOST;
    }

    public static boolean isActive() {
        return ACTIVE.get() != null;
    }

    @Override
    public void close() {
        // Removed rather than set to false, so a pooled thread carries nothing into other work.
        if (outermost) {
            ACTIVE.remove();
        }
    }
}
