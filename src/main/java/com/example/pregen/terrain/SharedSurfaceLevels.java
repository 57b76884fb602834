/*
 * Caches preliminary surface levels by packed column for all noise chunks built with one router.
 * open registers a fresh table under the router's identity, and noise code finds it with of,
 * checks known before computing a column and calls remember afterwards. close unregisters a table
 * only while it is still the registered one. The registry is synchronized and each table's map is
 * concurrent, so chunks on several threads can share one table.
 */
package com.example.pregen.terrain;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Preliminary surface levels shared by the noise chunks of one grid. A level depends only on the
 * column and the router it is computed with, so a column computed for one chunk is the answer for
 * every neighbour that asks for it again. Thread-safe.
 */
public final class SharedSurfaceLevels {

    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.sharedSurfaceLevels", "true"));

    /**
     * Keyed by router identity: a router is a record, and its equals would walk its whole tree of
     * density functions.
     */
    private static final Map<NoiseRouter, SharedSurfaceLevels> OPEN = Collections.synchronizedMap(new IdentityHashMap<>());

    private final NoiseRouter router;
    private final Map<Long, Integer> levels = new ConcurrentHashMap<>();

    private SharedSurfaceLevels(NoiseRouter router) {
        this.router = router;
    }

    /** Opens the table for the state's router, replacing any table still open for it. */
    public static SharedSurfaceLevels open(RandomState random) {
        SharedSurfaceLevels levels = new SharedSurfaceLevels(random.router());
        // Replacing an older table leaves its holders using it, but of no longer returns it.
        OPEN.put(levels.router, levels);
        return levels;
    }

    /** Closes a table; a table opened since for the same router stays open. Null is ignored. */
    public static void close(SharedSurfaceLevels levels) {
        if (levels != null) {
            // The two-argument remove drops the entry only while it still maps to this very table.
            OPEN.remove(levels.router, levels);
        }
    }

    /** The open table of a router, or null. */
    public static SharedSurfaceLevels of(NoiseRouter router) {
        return OPEN.get(router);
    }

    /** The level of a packed column, or null when no chunk has computed it yet. */
    public Integer known(long column) {
        return levels.get(column);
    }

    public void remember(long column, int level) {
        levels.put(column, level);
    }
}
