/*
 * Holds rule sources that are made while surface rules are pruned. Extending SurfaceRules lets its
 * nested RuleSource, SurfaceRule and Context types be used by their simple names.
 */
package com.example.pregen.terrain;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.SurfaceRules;

/** Rule sources made while surface rules are built (see {@link SurfaceRulePruning}). */
public final class BuiltRules extends SurfaceRules {

    /**
     * Private, so the class is never instantiated and only groups its nested types.
     */
    private BuiltRules() {}

    /** A rule source around a rule that is already built: it hands that rule to any context. */
    public record Built(SurfaceRule rule) implements RuleSource {
        @Override
        public SurfaceRule apply(Context context) {
            // The context is ignored: every caller gets the same rule instance.
            return rule;
        }

        public KeyDispatchDataCodec<? extends RuleSource> codec() {
            // Lives only while one context builds its rules, and is never written out.
            throw new UnsupportedOperationException("A built surface rule has no codec");
        }
    }
}
