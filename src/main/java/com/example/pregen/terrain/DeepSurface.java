package com.example.pregen.terrain;

import com.example.pregen.PreGenMod;
import com.example.pregen.WorldgenCompat;
import com.example.pregen.mixin.SurfaceSystemAccessor;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/**
 * Shortcut for the part of a surface rule sequence that lies below the preliminary surface. A
 * sequence qualifies when, apart from its {@code abovePreliminarySurface} branch, it consists only of
 * vertical gradients that place a fixed block. Below the ground such a sequence is answered by the
 * gradients alone, and runs of heights with a certain answer are written in bulk per column.
 *
 * <p>The first {@code VERIFY_CHUNKS} chunks of every sequence are run through both the shortcut and
 * the full rules; the full answer is always used there. A difference turns the shortcut off for that
 * sequence only.
 */
public final class DeepSurface extends SurfaceRules {
    /** Master switch for this whole file. The floor can be turned off on its own. */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.deepSurface", "true"));
    public static volatile boolean floorEnabled = Boolean.parseBoolean(System.getProperty("fastpregen.surfaceFloor", "true"));
    /** Verify every eligible chunk against the full rules, not only the first ones of a sequence. */
    public static volatile boolean verifyAll = Boolean.getBoolean("fastpregen.deepSurface.verifyAll");

    /**
     * This is the number of chunks without a mismatch a plan needs before its shortcut runs
     * unverified.
     */
    private static final int VERIFY_CHUNKS = 16;

    public static final LongAdder BULK_BLOCKS = new LongAdder();
    public static final LongAdder SHORTENED_CHUNKS = new LongAdder();
    public static final LongAdder VERIFIED_CHUNKS = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    /**
     * Unreadable sequences are cached as NONE rather than null, so a miss in the map stays
     * distinct from a known "no plan" and the sequence is not read again.
     */
    private static final Object NONE = new Object();
    /**
     * Keys are compared by identity, so only the same rule source instance finds its plan.
     */
    private static final Map<SurfaceRules.RuleSource, Object> PLANS =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /** Per-thread state of the surface step in progress: its top rule source and the installed guard. */
    private static final class Step {
        SurfaceRules.RuleSource top;
        Guarded guarded;
    }

    private static final ThreadLocal<Step> STEP = ThreadLocal.withInitial(Step::new);

    private DeepSurface() {}

    public interface SequenceSource { List<SurfaceRules.RuleSource> pregen$sequence(); }
    public interface TestSource {
        SurfaceRules.ConditionSource pregen$ifTrue();
        SurfaceRules.RuleSource pregen$thenRun();
    }
    public interface GradientSource {
        VerticalAnchor pregen$trueAtAndBelow();
        VerticalAnchor pregen$falseAtAndAbove();
    }
    public interface BlockSource { BlockState pregen$resultState(); }
    public interface RulesContext {
        int pregen$minSurfaceLevel();
        int pregen$blockY();
        void pregen$atHeight(int y);
        ChunkAccess pregen$chunk();
        WorldGenerationContext pregen$generationContext();
        SurfaceSystem pregen$system();
        void pregen$setDeepColumns(Columns columns);
    }
    public interface FloorColumn { int pregen$floor(); }

    /** The columns installed for the current surface step on this thread, or null. */
    public static Columns columnsOfThisStep() {
        Guarded g = STEP.get().guarded;
        return g == null ? null : g.columns;
    }

    public static void begin(SurfaceRules.RuleSource top) {
        Step s = STEP.get();
        // When the shortcut is off, top stays null and guard() always returns the full rule.
        s.top = enabled ? top : null;
        s.guarded = null;
    }

    public static void end() {
        Step s = STEP.get();
        Guarded g = s.guarded;
        s.top = null;
        s.guarded = null;
        // Step state is cleared before counting, so a new step on this thread starts clean.
        if (g != null) g.finished();
    }

    private static Object plan(SurfaceRules.RuleSource sequence) {
        Object p = PLANS.get(sequence);
        if (p == null) {
            p = read(sequence);
            // Clearing drops every plan together with its verified count and broken flag, so
            // verification starts again for each sequence.
            if (PLANS.size() > 64) PLANS.clear();
            PLANS.put(sequence, p);
        }
        return p;
    }

    /** A sequence is read only if every entry is a test, at least one of them on the preliminary
     *  surface, and every other one a gradient that places a fixed block. Otherwise {@code NONE}. */
    private static Object read(SurfaceRules.RuleSource sequence) {
        if (sequence instanceof SequenceSource source) {
            List<SurfaceRules.RuleSource> items = source.pregen$sequence();
            SurfaceRules.ConditionSource above = SurfaceRules.abovePreliminarySurface();
            int[] index = new int[items.size()];
            GradientSource[] gradient = new GradientSource[items.size()];
            BlockState[] state = new BlockState[items.size()];
            int n = 0;
            boolean ok = false;
            for (int i = 0; i < items.size(); i++) {
                if (!(items.get(i) instanceof TestSource test)) return NONE;
                SurfaceRules.ConditionSource condition = test.pregen$ifTrue();
                // This is an identity comparison, so only the instance returned by
                // abovePreliminarySurface() counts as that branch.
                if (condition == above) {
                    ok = true;
                } else if (!(condition instanceof GradientSource g) || !(test.pregen$thenRun() instanceof BlockSource b)
                        || b.pregen$resultState() == null) {
                    return NONE;
                } else {
                    // Each gradient's position in the sequence is kept so that guard() can pick
                    // its rule from the built array.
                    index[n] = i;
                    gradient[n] = g;
                    state[n++] = b.pregen$resultState();
                }
            }
            if (!ok) return NONE;
            return new Plan(items, Arrays.copyOf(index, n), Arrays.copyOf(gradient, n),
                    Arrays.copyOf(state, n));
        }
        return NONE;
    }

    /** The gradient entries of a readable sequence, and how far it has been verified. */
    private static final class Plan {
        final List<SurfaceRules.RuleSource> sequence;
        final int[] index;
        final GradientSource[] gradients;
        final BlockState[] states;
        final AtomicInteger verified = new AtomicInteger();
        volatile boolean broken;

        Plan(List<SurfaceRules.RuleSource> sequence, int[] index, GradientSource[] gradients,
             BlockState[] states) {
            this.sequence = sequence;
            this.index = index;
            this.gradients = gradients;
            this.states = states;
        }
    }

    /** Wraps the built rule of the step's top sequence in a {@link Guarded} rule and installs its
     *  {@link Columns} on the context. Returns {@code vanilla} unchanged whenever the shortcut does
     *  not apply.
     *
     *  @param sequence   the entries of the sequence being built
     *  @param built      the rules built from {@code sequence}, by index
     *  @param vanilla    the full rule built from the sequence */
    static SurfaceRules.SurfaceRule guard(List<SurfaceRules.RuleSource> sequence,
                                          SurfaceRules.SurfaceRule[] built,
                                          SurfaceRules.SurfaceRule vanilla, SurfaceRules.Context context) {
        Step s = STEP.get();
        SurfaceRules.RuleSource top = s.top;
        // The guard is installed once per step, and only for the step's own top sequence, found by
        // list identity. Nested sequences and later builds get the full rule.
        if (top == null || s.guarded != null || !(top instanceof SequenceSource source)
                || source.pregen$sequence() != sequence || !((Object) context instanceof RulesContext raw)
                || !WorldgenCompat.deepSurfaceAllowed()) {
            return vanilla;
        }
        Object read = plan(top);
        // Once any chunk finds a mismatch, every later step uses the full rule.
        if (!(read instanceof Plan plan) || plan.broken) return vanilla;
        int n = plan.index.length;
        SurfaceRules.SurfaceRule[] rules = new SurfaceRules.SurfaceRule[n];
        int[] trueAt = new int[n];
        int[] falseAt = new int[n];
        WorldGenerationContext generation = raw.pregen$generationContext();
        for (int i = 0; i < n; i++) {
            rules[i] = built[plan.index[i]];
            // If any gradient entry has no built rule, the shortcut is skipped for the whole step.
            if (rules[i] == null) return vanilla;
            trueAt[i] = plan.gradients[i].pregen$trueAtAndBelow().resolveY(generation);
            falseAt[i] = plan.gradients[i].pregen$falseAtAndAbove().resolveY(generation);
        }
        // The check and the later increment are not one step, so several threads can verify the
        // same plan at once and more than VERIFY_CHUNKS chunks may end up verified.
        boolean verify = verifyAll || plan.verified.get() < VERIFY_CHUNKS;
        // While verifying no Columns are built, so nothing is written in bulk until a plan has
        // passed its verified chunks.
        Columns columns = verify ? null : Columns.of(raw, trueAt, falseAt, plan.states, rules);
        Guarded guarded = new Guarded(plan, raw, vanilla, rules, trueAt, falseAt, verify, columns);
        s.guarded = guarded;
        // When verifying, columns is null, which clears any columns left on the context.
        raw.pregen$setDeepColumns(columns);
        return guarded;
    }

    /** The answer of the gradient rules in sequence order, or null when none of them places a block. */
    private static BlockState below(int x, int y, int z, int blockY, int[] trueAt, int[] falseAt,
                                    BlockState[] states, SurfaceRules.SurfaceRule[] rules) {
        // Entries are tried in sequence order, so the first gradient that answers wins. For
        // example, with trueAt 0 and falseAt 8, heights up to 0 always get the state, heights 1 to
        // 7 ask the rule, and from 8 up the next gradient is tried.
        for (int i = 0; i < trueAt.length; i++) {
            if (blockY <= trueAt[i]) return states[i];
            if (blockY < falseAt[i]) {
                BlockState state = rules[i].tryApply(x, y, z);
                if (state != null) return state;
            }
        }
        return null;
    }

    /** Answers below the ground from the gradients alone and everything else from the full rule.
     *  While verifying, both are asked and the full answer is used; the first difference marks
     *  the plan broken. */
    private static final class Guarded implements SurfaceRules.SurfaceRule {
        private final Plan plan;
        private final RulesContext context;
        private final SurfaceRules.SurfaceRule full;
        private final SurfaceRules.SurfaceRule[] heightRules;
        private final int[] trueAt;
        private final int[] falseAt;
        private final boolean verify;
        private final Columns columns;
        private boolean mismatch;

        Guarded(Plan plan, RulesContext context, SurfaceRules.SurfaceRule full,
                SurfaceRules.SurfaceRule[] heightRules, int[] trueAt, int[] falseAt, boolean verify,
                Columns columns) {
            this.plan = plan;
            this.context = context;
            this.full = full;
            this.heightRules = heightRules;
            this.trueAt = trueAt;
            this.falseAt = falseAt;
            this.verify = verify;
            this.columns = columns;
        }

        @Override
        public BlockState tryApply(int x, int y, int z) {
            RulesContext context = this.context;
            int blockY = context.pregen$blockY();
            // At or above the preliminary surface the abovePreliminarySurface entry can match, so
            // only heights strictly below it take the shortcut. After a mismatch the rest of this
            // chunk uses the full rule.
            if (mismatch || blockY >= context.pregen$minSurfaceLevel()) return full.tryApply(x, y, z);
            BlockState fast = below(x, y, z, blockY, trueAt, falseAt, plan.states, heightRules);
            // A null here means no gradient places a block, and the full rule is not asked at all.
            if (!verify) return fast;
            BlockState truth = full.tryApply(x, y, z);
            // Block states are shared instances, so != compares the states themselves.
            if (truth != fast) {
                mismatch = true;
                MISMATCHES.increment();
                if (!plan.broken) {
                    plan.broken = true;
                    PreGenMod.LOGGER.warn("[PreGen] Surface shortcut below the ground turned off: Minecraft's rules place {} at [{}, {}, {}] where the shortcut expected {}. The world is not affected (Minecraft's answer is the one used); please report this with your mod list.",
                            truth, x, y, z, fast);
                }
            }
            return truth;
        }

        void finished() {
            if (verify) {
                // A chunk counts toward VERIFY_CHUNKS only if it had no mismatch.
                if (!mismatch) {
                    plan.verified.incrementAndGet();
                    VERIFIED_CHUNKS.increment();
                }
            } else {
                SHORTENED_CHUNKS.increment();
                // The counts of shortened chunks and blocks written are added only when the step
                // ends.
                if (columns != null) BULK_BLOCKS.add(columns.written);
            }
        }
    }

    /** Per-column writer for one shortened chunk: bulk runs of heights with a certain answer, and
     *  optionally the floor of heights where the gradient rules are asked block by block. */
    public static final class Columns {
        private final RulesContext context;
        private final ProtoChunk chunk;
        private final BlockState defaultBlock;
        private final int[] low;
        private final int[] high;
        private final BlockState[] states;
        /** Heights without a certain answer where a gradient rule may still place a block; there
         *  only the gradient rules are asked, and nothing is written if none of them answers. */
        private final int[] drawn;
        private final int[] trueAt;
        private final int[] falseAt;
        private final BlockState[] ruleStates;
        private final SurfaceRules.SurfaceRule[] heightRules;
        private long written;

        /** The lowest height left to the rules after the last column; {@code Integer.MIN_VALUE}
         *  until a column has been written. */
        public int floor = Integer.MIN_VALUE;

        private Columns(RulesContext context, ProtoChunk chunk, BlockState defaultBlock, int[] low,
                        int[] high, BlockState[] states, int[] drawn, int[] trueAt, int[] falseAt,
                        BlockState[] ruleStates, SurfaceRules.SurfaceRule[] heightRules) {
            this.context = context;
            this.chunk = chunk;
            this.defaultBlock = defaultBlock;
            this.low = low;
            this.high = high;
            this.states = states;
            this.drawn = drawn;
            this.trueAt = trueAt;
            this.falseAt = falseAt;
            this.ruleStates = ruleStates;
            this.heightRules = heightRules;
        }

        /** Builds the writer for the context's chunk, or returns null when the chunk is not a plain
         *  {@code ProtoChunk} before light, its heightmaps are not primed, or nothing can be written
         *  in bulk. */
        static Columns of(RulesContext context, int[] trueAt, int[] falseAt, BlockState[] ruleStates,
                          SurfaceRules.SurfaceRule[] heightRules) {
            ChunkAccess access = context.pregen$chunk();
            // An exact class match, so subclasses of ProtoChunk are left to the rules.
            if (access.getClass() != ProtoChunk.class) return null;
            ProtoChunk chunk = (ProtoChunk) access;
            ChunkStatus status = chunk.getStatus();
            // Writing straight into sections is only done before light is initialised.
            if (status.isOrAfter(ChunkStatus.INITIALIZE_LIGHT)) return null;
            EnumSet<Heightmap.Types> heightmaps = status.heightmapsAfter();
            for (Heightmap.Types type : heightmaps) if (!chunk.hasPrimedHeightmap(type)) return null;
            BlockState defaultBlock = ((SurfaceSystemAccessor) context.pregen$system()).pregen$getDefaultBlock();
            // For example, section index 0 at section Y -4 with 24 sections gives minY -64 and
            // maxY 319.
            int minY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(0));
            int maxY = minY + chunk.getSectionsCount() * 16 - 1;
            int[] low = new int[8];
            int[] high = new int[8];
            BlockState[] states = new BlockState[8];
            int n = 0;
            BlockState run = null;
            int min = minY;
            // No gradient places anything at or above the highest falseAt.
            int bottom = minY - 1;
            for (int depth : falseAt) bottom = Math.max(bottom, depth);
            bottom = Math.min(bottom, maxY);
            // The loop runs one past bottom, where the state is forced to null, so the last run is
            // closed and recorded.
            for (int y = minY; y <= bottom + 1; y++) {
                BlockState state = y <= bottom ? certain(y, trueAt, falseAt, ruleStates) : null;
                if (state != run) {
                    // Only the first 8 runs are kept; later ones are left to the rules. A run of
                    // the default block itself or of air is never recorded, because sameWrite
                    // refuses it.
                    if (run != null && n < low.length && sameWrite(defaultBlock, run, heightmaps)) {
                        low[n] = min;
                        high[n] = y - 1;
                        states[n++] = run;
                    }
                    run = state;
                    min = y;
                }
            }
            if (n == 0) return null;
            // The floor is only used when every block a gradient can place writes like the default block.
            boolean floor = floorEnabled;
            // A single gradient block that fails sameWrite turns the floor off for the whole
            // chunk.
            for (BlockState state : ruleStates) floor &= sameWrite(defaultBlock, state, heightmaps);
            int[] drawn = null;
            if (floor) {
                drawn = new int[Math.max(0, bottom - minY + 1)];
                int size = 0;
                for (int y = minY; y <= bottom; y++)
                    if (certain(y, trueAt, falseAt, ruleStates) == null && mayHold(y, falseAt)) drawn[size++] = y;
                drawn = Arrays.copyOf(drawn, size);
            }
            return new Columns(context, chunk, defaultBlock, Arrays.copyOf(low, n), Arrays.copyOf(high, n),
                    Arrays.copyOf(states, n), drawn, trueAt, falseAt, ruleStates, heightRules);
        }

        private static boolean mayHold(int y, int[] falseAt) {
            for (int depth : falseAt) if (y < depth) return true;
            return false;
        }

        /** The block the gradients place at {@code y} in every column, or null when that depends on
         *  the column. */
        private static BlockState certain(int y, int[] trueAt, int[] falseAt, BlockState[] states) {
            // This mirrors below(): a height inside any earlier gradient's band depends on the
            // column, so later gradients cannot make it certain.
            for (int i = 0; i < trueAt.length; i++) {
                if (y <= trueAt[i]) return states[i];
                if (y < falseAt[i]) return null;
            }
            return null;
        }

        /** Whether replacing {@code from} with {@code to} directly in the section leaves fluids,
         *  block entities and the given heightmaps as they are. */
        private static boolean sameWrite(BlockState from, BlockState to, EnumSet<Heightmap.Types> heightmaps) {
            // Equal states leave nothing to write.
            if (from == to || from.isAir() || to.isAir()) return false;
            if (!from.getFluidState().isEmpty() || !to.getFluidState().isEmpty()) return false;
            if (to.hasBlockEntity()) return false;
            for (Heightmap.Types types : heightmaps)
                if (!types.isOpaque().test(from) || !types.isOpaque().test(to)) return false;
            return true;
        }

        /** Writes the column at (blockX, blockZ) below the ground: the bulk runs first, then, if the
         *  floor is on, the gradient rules at the drawn heights where the default block still is. */
        public void column(int blockX, int blockZ) {
            // This matches Guarded, which shortens only heights below minSurfaceLevel. That level
            // varies per column, so each run is clipped here.
            int belowGround = context.pregen$minSurfaceLevel() - 1;
            // The & 15 mask gives local coordinates for negative block coordinates too, for
            // example -1 becomes 15.
            int x = blockX & 15;
            int z = blockZ & 15;
            for (int i = 0; i < low.length; i++) {
                int top = Math.min(high[i], belowGround);
                if (top >= low[i]) replace(x, z, low[i], top, states[i]);
            }
            int[] drawn = this.drawn;
            if (drawn == null) return;
            ProtoChunk chunk = this.chunk;
            BlockState defaultBlock = this.defaultBlock;
            for (int y : drawn) {
                if (y > belowGround) break;
                LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
                if (section.hasOnlyAir()) continue;
                // Only cells that still hold the default block are replaced; anything else placed
                // earlier stays.
                if (section.getBlockState(x, y & 15, z) != defaultBlock) continue;
                // The context is moved to y first so that the gradient rules read this height.
                context.pregen$atHeight(y);
                BlockState state = below(blockX, y, blockZ, y, trueAt, falseAt, ruleStates, heightRules);
                if (state == null || state == defaultBlock) continue;
                section.setBlockState(x, y & 15, z, state, false);
                written++;
            }
            // Heights below this have been settled for this column, and only heights from here up
            // are left to the rules.
            this.floor = belowGround + 1;
        }

        private void replace(int x, int z, int minY, int maxY, BlockState state) {
            ProtoChunk chunk = this.chunk;
            BlockState defaultBlock = this.defaultBlock;
            int count = 0;
            for (int y = minY; y <= maxY; ) {
                // y | 15 is the top of y's section, for example -61 becomes -49, so each pass
                // stays within one section.
                int sectionTop = Math.min(maxY, y | 15);
                LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
                if (section.hasOnlyAir()) { y = sectionTop + 1; continue; }
                // A negative result means the section could not be changed at once, and each block
                // is checked one by one instead.
                int atOnce = BlockBits.replaceColumn(section, x, z, y & 15, sectionTop & 15, defaultBlock, state);
                if (atOnce >= 0) count += atOnce;
                else for (int blockY = y; blockY <= sectionTop; blockY++)
                    if (section.getBlockState(x, blockY & 15, z) == defaultBlock) {
                        section.setBlockState(x, blockY & 15, z, state, false);
                        count++;
                    }
                y = sectionTop + 1;
            }
            written += count;
        }
    }

    /**
     * The order is bulk blocks, shortened chunks, verified chunks, mismatches.
     */
    public static long[] counts() {
        return new long[]{BULK_BLOCKS.sum(), SHORTENED_CHUNKS.sum(), VERIFIED_CHUNKS.sum(), MISMATCHES.sum()};
    }
}
