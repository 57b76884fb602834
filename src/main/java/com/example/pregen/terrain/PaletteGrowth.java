/*
 * Holds a run-time switch, seeded from a system property that defaults to true, and a
 * contention-friendly counter of the cleared copies.
 */
package com.example.pregen.terrain;

import java.util.concurrent.atomic.LongAdder;

/** Switch and count of the skipped single-value palette copies (see the paletted data mixin). */
public final class PaletteGrowth {

    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.paletteGrowth", "true"));

    public static final LongAdder CLEARED = new LongAdder();

    private PaletteGrowth() {}
}
