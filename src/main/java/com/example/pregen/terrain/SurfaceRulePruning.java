/*
 * Builds surface rules for a context while checking biome conditions against the context's surface
 * biome set. A branch whose condition never holds becomes NEVER, and a condition that always holds
 * is dropped. Sequences skip NEVER entries and stop after a rule that always places a block. Both
 * entry points return null when the context has no biome set.
 */
package com.example.pregen.terrain;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * Skips surface rule branches that can never apply to the biomes of the current context.
 */
public final class SurfaceRulePruning extends SurfaceRules {

	public interface ContextBiomes {
		SurfaceBiomes pregen$getSurfaceBiomes();
	}

	public interface BiomeTest {
		boolean pregen$matches(Holder<Biome> biome);
	}

	public interface Negation {
		SurfaceRules.ConditionSource pregen$getNegated();
	}

	/**
	 * Pruned branches are recognised by identity with this instance.
	 */
	private static final SurfaceRule NEVER = (x, y, z) -> null;
	private static volatile Class<?> stateRule;

	private SurfaceRulePruning() {
	}

	public static Class<?> contextClass() {
		return Context.class;
	}

	public static Object pruneTest(
		ConditionSource ifTrue,
		RuleSource thenRun,
		Object context) {
		var biomes = ((ContextBiomes) context).pregen$getSurfaceBiomes();
		// A Built thenRun comes from the rebuild below, so it is not pruned again.
		if (biomes == null || thenRun instanceof BuiltRules.Built) {
			return null;
		}
		int decision = decide(ifTrue, biomes);
		if (decision < 0) {
			return NEVER;
		}
		var rulesContext = (Context) context;
		var followup = thenRun.apply(rulesContext);
		// With an always-true condition the test is dropped, and a NEVER follow-up places nothing
		// either way.
		if (decision > 0 || followup == NEVER) {
			return followup;
		}
		// Unknown outcome: keep the test but wrap the already built follow-up so it is not built
		// twice.
		return ifTrue(ifTrue, new BuiltRules.Built(followup)).apply(rulesContext);
	}

	public static Object pruneSequence(List<RuleSource> sources, Object context) {
		if (((ContextBiomes) context).pregen$getSurfaceBiomes() == null) {
			return null;
		}
		var rulesContext = (Context) context;
		var rules = new SurfaceRule[sources.size()];
		var built = new SurfaceRule[sources.size()];
		int count = 0;
		int i = 0;
		boolean alwaysPlaces = false;
		for (var source : sources) {
			var rule = source.apply(rulesContext);
			// built keeps every applied rule in source order, NEVER included, up to the break.
			built[i++] = rule;
			if (rule == NEVER) {
				continue;
			}
			rules[count++] = rule;
			if (alwaysPlaces(rule, rulesContext)) {
				alwaysPlaces = true;
				// Later sources could never be reached, so they are not built.
				break;
			}
		}
		if (count == 0) {
			return NEVER;
		}
		// Example: NEVER, A, stone state gives rules A and state, with alwaysPlaces true.
		var full = count == 1 ? rules[0] : new Sequence(Arrays.copyOf(rules, count), alwaysPlaces);
		return DeepSurface.guard(sources, built, full, rulesContext);
	}

	// Positive if the condition always holds for the biomes, negative if it never does, zero if unknown.
	static int decide(ConditionSource condition, SurfaceBiomes biomes) {
		if (condition instanceof BiomeTest test) {
			return biomes.decide(test);
		}
		if (condition instanceof Negation negation) {
			// Negation flips the sign, so always becomes never.
			return -decide(negation.pregen$getNegated(), biomes);
		}
		return 0;
	}

	private static boolean alwaysPlaces(SurfaceRule rule, Context context) {
		if (rule instanceof Sequence sequence) {
			return sequence.alwaysPlaces;
		}
		var state = stateRule;
		if (state == null) {
			// A stone state rule is built once to learn the class that state rules have.
			stateRule = state = state(Blocks.STONE.defaultBlockState()).apply(context).getClass();
		}
		return rule.getClass() == state;
	}

	private static final class Sequence implements SurfaceRule {
		private final SurfaceRule[] rules;
		private final boolean alwaysPlaces;

		Sequence(SurfaceRule[] rules, boolean alwaysPlaces) {
			this.rules = rules;
			this.alwaysPlaces = alwaysPlaces;
		}

		@Override
		public BlockState tryApply(int x, int y, int z) {
			for (var rule : this.rules) {
				var state = rule.tryApply(x, y, z);
				if (state != null) {
					return state;
				}
			}
			return null;
		}
	}
}
