// Stand-in for Minecraft's SurfaceRules: only what the mod calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Rules that choose the block at each surface position. Rule sources are built into rules for
 * one context (a chunk being surfaced); a rule answers a block, or null to leave the next rule
 * to answer.
 */
public class SurfaceRules {
    private static final ConditionSource ABOVE_PRELIMINARY_SURFACE =
            context -> () -> context.blockY >= context.minSurfaceLevel;

    protected SurfaceRules() {}

    /** True at and above the column's preliminary surface. */
    public static ConditionSource abovePreliminarySurface() {
        return ABOVE_PRELIMINARY_SURFACE;
    }

    public static RuleSource ifTrue(ConditionSource ifTrue, RuleSource thenRun) {
        return context -> {
            Condition condition = ifTrue.apply(context);
            SurfaceRule rule = thenRun.apply(context);
            return (x, y, z) -> condition.test() ? rule.tryApply(x, y, z) : null;
        };
    }

    public static RuleSource state(BlockState state) {
        return context -> new StateRule(state);
    }

    public interface RuleSource extends Function<Context, SurfaceRule> {
    }

    public interface ConditionSource extends Function<Context, Condition> {
    }

    public interface Condition {
        boolean test();
    }

    public interface SurfaceRule {
        BlockState tryApply(int x, int y, int z);
    }

    /** Always the same block. */
    record StateRule(BlockState state) implements SurfaceRule {
        @Override
        public BlockState tryApply(int x, int y, int z) {
            return state;
        }
    }

    /** True where the biome's key passes the test. */
    static final class BiomeConditionSource implements ConditionSource {
        private final Predicate<ResourceKey<Biome>> biomeNameTest;

        BiomeConditionSource(Predicate<ResourceKey<Biome>> biomeNameTest) {
            this.biomeNameTest = biomeNameTest;
        }

        @Override
        public Condition apply(Context context) {
            return () -> context.biomeGetter.apply(context.pos).is(biomeNameTest);
        }
    }

    /** The chunk being surfaced and the position the rules are asked about. */
    public static final class Context {
        private final ChunkAccess chunk;
        private final Function<BlockPos, Holder<Biome>> biomeGetter;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int blockY;
        int minSurfaceLevel;

        public Context(ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomeGetter) {
            this.chunk = chunk;
            this.biomeGetter = biomeGetter;
        }

        /** Moves to a column whose preliminary surface is {@code minSurfaceLevel}. */
        void updateXZ(int x, int z, int minSurfaceLevel) {
            this.minSurfaceLevel = minSurfaceLevel;
            this.pos.set(x, pos.getY(), z);
        }

        /** Moves to a block of the column; the depths are not used by the stand-in's rules. */
        void updateY(int stoneDepthAbove, int stoneDepthBelow, int waterHeight, int x, int y, int z) {
            this.blockY = y;
            this.pos.set(x, y, z);
        }
    }
}
