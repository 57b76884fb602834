/*
 * Decides, for each shortcut, whether it may run. The decision rests on the mixins other mods have
 * applied to the game classes the shortcut touches, and on any mod that requires the game's own
 * terrain. Each shortcut is a Gate that lists its target classes. A terrain gate's allowed() first
 * fails while any terrain requirement is recorded; otherwise it returns a cached verdict or asks
 * Mixin's ClassInfo cache. A verdict is cached only once it is final: false as soon as one
 * undeclared foreign mixin is seen, true only after every target shows one of this mod's mixins.
 * declareCompatibleMixin clears every cached verdict. requireMinecraftTerrain needs no reset,
 * because allowed() reads its map on every call.
 */
package com.example.pregen;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.ClassInfo;

/**
 * Whether each shortcut may run beside the other loaded mods.
 *
 * <p>A shortcut replaces Minecraft's code in the classes its mixins target, so it stays off while
 * another mod's mixin applies to one of those classes, unless that mixin is declared compatible
 * (the mod's {@code ultrafastpregen_compatible_mixins} property, or the API). A mod that requires
 * Minecraft's own terrain generation turns every terrain shortcut off.
 */
public final class WorldgenCompat {
    /** Mods whose own chunk system replaces Minecraft's: mod id to the name shown in messages. */
    private static final Map<String, String> CHUNK_SYSTEMS = Map.of("c2me", "C2ME");
    /** This mod's mixins; every other applied mixin belongs to another mod. */
    private static final String OWN_MIXINS = WorldgenCompat.class.getPackageName() + ".mixin.";
    /** Mixin weaves only inside Minecraft's launcher; elsewhere no other mod's mixin applies. */
    private static final boolean MIXIN_RUNS = present("cpw.mods.modlauncher.Launcher");

    /** Mixin class name to the mod (or "API") that declared it compatible. */
    private static final Map<String, String> compatibleMixins = new ConcurrentHashMap<>();
    /** Mod id to the reason it requires Minecraft's terrain. */
    private static final Map<String, String> minecraftTerrain = new ConcurrentHashMap<>();

    /**
     * A gate checks only the classes listed for it. A foreign mixin on any one of them closes the
     * gate. A class named by several gates, such as NoiseChunk, is checked by each gate on its
     * own.
     */
    private static final Gate FAST_NOISE_FILL = new Gate("fast noise fill", true,
            "net.minecraft.world.level.levelgen.NoiseChunk", "net.minecraft.world.level.levelgen.Beardifier",
            "net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator");
    private static final Gate NOISE_CHUNK_WRAP = new Gate("noise chunk wrap", true,
            "net.minecraft.world.level.levelgen.NoiseChunk", "net.minecraft.world.level.levelgen.DensityFunctions$HolderHolder");
    private static final Gate SURFACE = new Gate("surface", true,
            "net.minecraft.server.level.WorldGenRegion", "net.minecraft.world.level.levelgen.SurfaceSystem$1",
            "net.minecraft.world.level.levelgen.SurfaceSystem", "net.minecraft.world.level.levelgen.SurfaceRules$Context",
            "net.minecraft.world.level.levelgen.SurfaceRules$TestRuleSource",
            "net.minecraft.world.level.levelgen.SurfaceRules$SequenceRuleSource",
            "net.minecraft.world.level.levelgen.SurfaceRules$BiomeConditionSource",
            "net.minecraft.world.level.levelgen.SurfaceRules$NotConditionSource");
    private static final Gate ORE_HEIGHTS = new Gate("ore heights", true,
            "net.minecraft.server.level.WorldGenRegion", "net.minecraft.world.level.levelgen.feature.OreFeature");
    private static final Gate PALETTE_GROWTH = new Gate("palette growth", true,
            "net.minecraft.world.level.chunk.PalettedContainer$Data");
    private static final Gate AQUIFER = new Gate("aquifer", true,
            "net.minecraft.world.level.levelgen.Aquifer$NoiseBasedAquifer",
            "net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator");
    private static final Gate BLOCK_BITS = new Gate("block bits", true,
            "net.minecraft.world.level.chunk.PalettedContainer$Data", "net.minecraft.world.level.chunk.LevelChunkSection");
    private static final Gate DEEP_SURFACE = new Gate("deep surface", true,
            "net.minecraft.world.level.levelgen.SurfaceRules$Context", "net.minecraft.world.level.levelgen.SurfaceSystem$1",
            "net.minecraft.world.level.levelgen.SurfaceSystem",
            "net.minecraft.world.level.levelgen.SurfaceRules$SequenceRuleSource",
            "net.minecraft.world.level.levelgen.SurfaceRules$TestRuleSource",
            "net.minecraft.world.level.levelgen.SurfaceRules$VerticalGradientConditionSource",
            "net.minecraft.world.level.levelgen.SurfaceRules$BlockRuleSource");
    // Light is not terrain: a Minecraft-terrain requirement leaves it on.
    private static final Gate PARALLEL_LIGHT = new Gate("parallel light", false,
            "net.minecraft.server.level.ThreadedLevelLightEngine");
    /**
     * Every Gate must appear here. declareCompatibleMixin resets only these entries, so a gate
     * left out would keep its old verdict after a new declaration.
     */
    private static final Gate[] GATES = {FAST_NOISE_FILL, NOISE_CHUNK_WRAP, SURFACE, ORE_HEIGHTS, PALETTE_GROWTH,
            AQUIFER, BLOCK_BITS, DEEP_SURFACE, PARALLEL_LIGHT};

    private WorldgenCompat() {}

    /**
     * Once a verdict is cached, each query is a field read. Until then it walks the applied mixins
     * of every target, and a terrain gate answers false while any mod requires Minecraft's
     * terrain.
     */
    public static boolean fastNoiseFillAllowed() { return FAST_NOISE_FILL.allowed(); }
    public static boolean noiseChunkWrapAllowed() { return NOISE_CHUNK_WRAP.allowed(); }
    public static boolean surfaceShortcutsAllowed() { return SURFACE.allowed(); }
    public static boolean oreHeightsAllowed() { return ORE_HEIGHTS.allowed(); }
    public static boolean paletteGrowthAllowed() { return PALETTE_GROWTH.allowed(); }
    public static boolean aquiferOptimizationAllowed() { return AQUIFER.allowed(); }
    public static boolean blockBitsAllowed() { return BLOCK_BITS.allowed(); }
    public static boolean deepSurfaceAllowed() { return DEEP_SURFACE.allowed(); }
    public static boolean parallelLightAllowed() { return PARALLEL_LIGHT.allowed(); }

    /** The loaded mod that replaces Minecraft's chunk system, or null. */
    public static String chunkSystemReplacement() {
        // CHUNK_SYSTEMS holds one entry, so the answer is C2ME whenever the mod id c2me is loaded.
        // Before platform runs, mods is empty and the answer is null.
        for (Map.Entry<String, String> mod : CHUNK_SYSTEMS.entrySet()) {
            if (PreGenMod.mods.containsKey(mod.getKey())) return mod.getValue();
        }
        return null;
    }

    /** {@code mixinClass} (a fully qualified mixin class name) may apply beside the shortcuts. */
    public static void declareCompatibleMixin(String mixinClass, String declarer) {
        // Keyed by mixin class name, so declaring the same mixin again replaces its declarer. The
        // concurrent map lets declarations arrive while gates are checked on other threads.
        compatibleMixins.put(mixinClass, declarer);
        // Every gate looks at the applied mixins again.
        for (Gate gate : GATES) gate.clear = null;
    }

    /** {@code modId} needs Minecraft's own terrain: the terrain shortcuts turn off. */
    public static void requireMinecraftTerrain(String modId, String reason) {
        // Entries are never removed, so the terrain gates stay off for the rest of the run. A
        // second call from the same mod replaces its reason and logs again.
        minecraftTerrain.put(modId, reason);
        PreGenMod.LOGGER.info("[PreGen] {} requires Minecraft's own terrain generation ({}); the terrain shortcuts are off.",
                modId, reason);
    }

    private static boolean present(String className) {
        try {
            // With initialize set to false, the class is loaded without running its static
            // initializer. LinkageError is caught as well, so a class that is present but cannot
            // be linked counts as absent.
            Class.forName(className, false, WorldgenCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }

    /** One shortcut and the classes its mixins target. */
    private static final class Gate {
        final String name;
        final boolean terrain;
        final String[] targets;
        /** No undeclared mixin of another mod on the targets; null until known. */
        volatile Boolean clear;

        Gate(String name, boolean terrain, String... targets) {
            this.name = name;
            this.terrain = terrain;
            this.targets = targets;
        }

        boolean allowed() {
            // This test comes before the cached verdict, so a requirement made after a gate has
            // cached true still closes it.
            if (terrain && !minecraftTerrain.isEmpty()) return false;
            // Read once into a local, so the null test and the returned value are the same reading
            // even if declareCompatibleMixin resets the field in between.
            Boolean known = clear;
            return known != null ? known : check();
        }

        /** Looks at the mixins applied to the targets; remembered once every target has been woven. */
        private boolean check() {
            // Without the launcher no foreign mixin can have been applied, so the gate is cached
            // as open.
            if (!MIXIN_RUNS) {
                clear = Boolean.TRUE;
                return true;
            }
            boolean allWoven = true;
            for (String target : targets) {
                ClassInfo info;
                try {
                    // Any failure to look up the class is treated like a class with no recorded
                    // information.
                    info = ClassInfo.fromCache(target);
                } catch (RuntimeException | LinkageError unavailable) {
                    info = null;
                }
                // This mod's own mixins apply to every target, so without one the target is not
                // woven yet and nothing can be told about it: it is asked again next time.
                boolean woven = false;
                String foreign = null;
                // A null info gives an empty set, so the target counts as not yet woven and the
                // gate stays undecided.
                for (IMixinInfo mixin : info == null ? Set.<IMixinInfo>of() : info.getAppliedMixins()) {
                    String name = mixin.getClassName();
                    if (name.startsWith(OWN_MIXINS)) {
                        woven = true;
                    } else if (!compatibleMixins.containsKey(name)) {
                        foreign = name;
                    }
                }
                // One foreign mixin on any target decides false at once and caches it, without
                // looking at the remaining targets. The message is logged only on the call that
                // decides, because later calls read the cache.
                if (foreign != null) {
                    PreGenMod.LOGGER.info("[PreGen] The {} shortcut is off: {} also changes {}"
                            + " and is not declared compatible.", this.name, foreign, target);
                    clear = Boolean.FALSE;
                    return false;
                }
                // Example: targets A and B, where A shows this mod's mixins and B shows none yet.
                // allWoven ends false, so true is returned but not cached, and the next allowed()
                // checks again. Once B shows an own mixin, true is cached.
                if (!woven) allWoven = false;
            }
            if (allWoven) clear = Boolean.TRUE;
            // True is returned even while undecided, so the shortcut may run before all its
            // targets are woven. A foreign mixin found by a later check still sets the verdict to
            // false.
            return true;
        }
    }
}
