package com.example.pregen;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.coordinates.ColumnPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;

/**
 * The /pregen command surface. Parameters are set one by one with
 * /pregen world, center, radius, shape, worldborder and spawn, and /pregen start
 * uses them. Beside that the command is good for:
 *   /pregen start [world_k]           - generates with the size and center you set
 *   /pregen status                    - shows what is running and the settings
 *   /pregen resume/stop               - continue, stop after the current batch
 *   /pregen reset                     - deletes the save-file in the selected world
 *   /pregen ufp/link/manager          - turn the three parts of the mod on or off
 *   /pregen set ...                   - the settings in config/ultrafastpregen.conf
 */
public class PreGenCommand {

        /** The parameters of the next /pregen start. They are kept in memory only. */
        private static volatile ResourceKey<Level> selectedWorld = null;
        /**
         * These are static and shared by every command source, so whoever set them last decides
         * the next start for everyone. They start at center 0, 0 as a square with no radius.
         */
        private static volatile int centerX = 0;
        private static volatile int centerZ = 0;
        /** 0 means no size set yet, /pregen start will not run then. */
        private static volatile int radius = 0;
        private static volatile ChunkBatchPlan.Shape shape = ChunkBatchPlan.Shape.SQUARE;

        /** True when the source is the player who owns this singleplayer world. */
    static boolean isSingleplayerOwner(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        // Console and command block sources have no player, so they are never treated as the owner
        // here.
        return player != null && source.getServer().isSingleplayerOwner(player.getGameProfile());
    }

    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            CommandBuildContext buildContext,
            Commands.CommandSelection commandSelection) {

        PregenWorldsImpl.INSTANCE.registerCommands(dispatcher);

        dispatcher.register(
            literal("pregen")
                // Operators of level 2 or the singleplayer owner
                .requires(source -> source.hasPermission(2) || isSingleplayerOwner(source))

                .then(
                    literal("start")
                        .executes(context -> startPreGen(context.getSource()))
                        .then(
                            argument("world_k", IntegerArgumentType.integer(1, 100))
                                .executes(context -> startPreGen(context.getSource(), IntegerArgumentType.getInteger(context, "world_k"), false))
                                // /pregen start <world_k> profile - the same run with the profile flag set
                                .then(literal("profile")
                                        .executes(context -> startPreGen(
                                                context.getSource(), IntegerArgumentType.getInteger(context, "world_k"), true)))
                        )
                )
                // /pregen radius [blocks] - with a number it sets the radius in blocks,
                // without a number it shows the settings
                .then(
                    literal("radius")
                        .executes(context -> showSettings(context.getSource()))
                        .then(argument("blocks", IntegerArgumentType.integer(1, 50000))
                                .executes(context -> setRadius(context.getSource(), IntegerArgumentType.getInteger(context, "blocks"))))
                )
                // /pregen shape [square|circle] - the area form
                .then(
                    literal("shape")
                        .executes(context -> showSettings(context.getSource()))
                        .then(literal("square").executes(context -> setShape(context.getSource(), ChunkBatchPlan.Shape.SQUARE)))
                        .then(literal("circle").executes(context -> setShape(context.getSource(), ChunkBatchPlan.Shape.CIRCLE)))
                )
                // /pregen worldborder - fills the size and center straight from the world border
                .then(
                    literal("worldborder")
                        .executes(context -> fromWorldBorder(context.getSource()))
                )
                // /pregen spawn - centers the next run on the world spawn
                .then(
                    literal("spawn")
                        .executes(context -> fromSpawn(context.getSource()))
                )
                // /pregen world [dimension] - which world, show without argument
                .then(
                    literal("world")
                        .executes(context -> showSettings(context.getSource()))
                        .then(argument("dimension", DimensionArgument.dimension())
                                .executes(context -> setWorld(context.getSource(), DimensionArgument.getDimension(context, "dimension"))))
                )
                // /pregen center [x z] - in block coordinates, show without argument
                .then(
                    literal("center")
                        .executes(context -> showSettings(context.getSource()))
                        .then(argument("position", ColumnPosArgument.columnPos())
                                .executes(context -> setCenter(context.getSource(), ColumnPosArgument.getColumnPos(context, "position"))))
                )
                .then(
                    literal("resume")
                        .executes(context -> resumePreGen(context.getSource()))
                )
                // /pregen reset - empties the save-file progress for the selected world.
                // Already generated chunks stay as they are; whether they are skipped
                // depends on skip_existing_chunks
                .then(
                    literal("reset")
                        .executes(context -> resetSaveFile(context.getSource()))
                )
                .then(
                    literal("stop")
                        .executes(context -> stopPreGen(context.getSource()))
                )
                .then(
                    literal("status")
                        .executes(context -> statusPreGen(context.getSource()))
                )
                // /pregen <ufp|link|manager> - shows which parts are on;
                // add on or off and the part is set
                .then(part(Parts.Part.UFP))
                .then(part(Parts.Part.LINK))
                .then(part(Parts.Part.MANAGER))
                // /pregen set [key] [value]: writes the value to config/ultrafastpregen.conf -
                // without a value it shows the current settings.
                .then(
                    literal("set")
                        .executes(context -> showConfig(context.getSource()))
                        .then(
                            literal("batch_size")
                                .executes(context -> showConfig(context.getSource()))
                                .then(argument("blocks", IntegerArgumentType.integer(512, 10000))
                                        .executes(context -> setConfig(context.getSource(), "batch_size",
                                                Integer.toString(IntegerArgumentType
                                                        .getInteger(context, "blocks")))))
                        )
                        .then(
                            literal("threads")
                                .executes(context -> showConfig(context.getSource()))
                                .then(literal("max")
                                        .executes(context -> setConfig(context.getSource(),
                                                "threads", "max")))
                                .then(argument("count", IntegerArgumentType.integer(1, 128))
                                        .executes(context -> setConfig(context.getSource(), "threads",
                                                Integer.toString(IntegerArgumentType
                                                        .getInteger(context, "count")))))
                        )
                        .then(
                            literal("parallel_features")
                                .executes(context -> showConfig(context.getSource()))
                                .then(literal("auto")
                                        .executes(context -> setConfig(context.getSource(),
                                                "parallel_features", "auto")))
                                .then(literal("always")
                                        .executes(context -> setConfig(context.getSource(),
                                                "parallel_features", "always")))
                        )
                        .then(
                            literal("skip_existing_chunks")
                                .executes(context -> showConfig(context.getSource()))
                                .then(argument("keep", BoolArgumentType.bool())
                                        .executes(context -> setConfig(context.getSource(),
                                                "skip_existing_chunks",
                                                Boolean.toString(BoolArgumentType
                                                        .getBool(context, "keep")))))
                        )
                        .then(
                            literal("resume_after_restart")
                                .executes(context -> showConfig(context.getSource()))
                                .then(argument("resume", BoolArgumentType.bool())
                                        .executes(context -> setConfig(context.getSource(),
                                                "resume_after_restart",
                                                Boolean.toString(BoolArgumentType
                                                        .getBool(context, "resume")))))
                        )
                        .then(
                            literal("depth")
                                .executes(context -> showConfig(context.getSource()))
                                .then(literal("full")
                                        .executes(context -> setConfig(context.getSource(),
                                                "depth", "full")))
                                .then(literal("features")
                                        .executes(context -> setConfig(context.getSource(),
                                                "depth", "features")))
                                .then(literal("terrain")
                                        .executes(context -> setConfig(context.getSource(),
                                                "depth", "terrain")))
                        )
                )
        );
    }

    /** A part switch: "/pregen ufp" shows the parts, "/pregen ufp on"
        turns it on, "/pregen ufp off" turns it off. */
    private static LiteralArgumentBuilder<CommandSourceStack> part(Parts.Part part) {
        // The part's key becomes the literal, so /pregen <key> alone shows all parts, and on or
        // off sets just this one.
        return literal(part.key)
                .executes(context -> showParts(context.getSource()))
                .then(literal("on").executes(context -> setPart(context.getSource(), part, true)))
                .then(literal("off").executes(context -> setPart(context.getSource(), part, false)));
    }

    private static int showParts(CommandSourceStack source) {
        // § codes are Minecraft chat colours: §7 grey, §a green, §c red, §e yellow, §6 gold, §f
        // white.
        source.sendSuccess(() -> Component.literal("§7[PreGen] " + Parts.describe()), false);
        return 1;
    }

    /** Turning a part on or off needs operator level 4 or the singleplayer owner. */
    private static int setPart(CommandSourceStack source, Parts.Part part, boolean on) {
        // This is stricter than the level 2 needed for /pregen itself, so a level 2 operator can
        // view the parts but not switch them.
        if (!source.hasPermission(4) && !isSingleplayerOwner(source)) {
            source.sendFailure(Component.literal(
                    "§c[PreGen] Turning a part of the mod on or off needs operator level 4."));
            return 0;
        }
        Parts.Outcome outcome = Parts.set(part, on);
        if (!outcome.done()) {
            source.sendFailure(Component.literal("§c[PreGen] " + outcome.message()));
            return 0;
        }
        // Passing true also reports the change to other operators and the server log; the show
        // commands pass false and answer only the caller.
        source.sendSuccess(() -> Component.literal("§a[PreGen] " + outcome.message()), true);
        return 1;
    }

    /** /pregen set <key> <value>: writes the value to config/ultrafastpregen.conf and tells when it takes effect. */
    private static int setConfig(CommandSourceStack source, String key, String value) {
        try {
            // If writing fails, nothing is reported as saved and the command returns 0. The note
            // about when the value takes effect is shown only after a successful write.
            PreGenConfig.set(PreGenMod.configDirectory, key, value);
        } catch (IOException failure) {
            source.sendFailure(Component.literal(
                    "§c[PreGen] Could not write config/ultrafastpregen.conf: "
                            + failure.getMessage()));
            return 0;
        }
        // The note depends on whether a run is active when the value is saved, not on the key that
        // was changed.
        String when = PregenRuns.isRunning()
                ? "the running task keeps its settings; the next /pregen start uses it"
                : "used from the next /pregen start";
        source.sendSuccess(() -> Component.literal("§a[PreGen] " + key + "=" + value
                + " saved in config/ultrafastpregen.conf §7(" + when + ")"), true);
        return 1;
    }

    /** /pregen set: shows all settings. */
    private static int showConfig(CommandSourceStack source) {
        PreGenConfig config = PreGenConfig.load();
        // With threads=max the count comes from the CPU count, so both the word and the resulting
        // number are shown.
        String threads = config.threadsFromCpuCount ? "max (" + config.threads + ")"
                : Integer.toString(config.threads);
        source.sendSuccess(() -> Component.literal(String.format(
                "§a[PreGen] batch_size=%d | threads=%s | parallel_features=%s | skip_existing_chunks=%b | resume_after_restart=%b | depth=%s "
                        + "§7(change with /pregen set <key> <value>; config/%s)",
                config.batchSizeBlocks, threads,
                config.alwaysParallelFeatures ? "always" : "auto",
                config.skipExistingChunks, config.resumeAfterRestart,
                config.depth.name().toLowerCase(Locale.ROOT),
                PreGenConfig.FILE_NAME)), false);
        return 1;
    }

    /** /pregen start: generates the area of the set radius and shape around the chosen center.
     *  Without a set size there is nothing to do. */
    private static int startPreGen(CommandSourceStack source) {
        // The volatile radius is read once, so the check and the start use the same value even if
        // another /pregen radius lands in between.
        int chosen = radius;
        if (chosen <= 0) {
            source.sendFailure(Component.literal(
                    "§e[PreGen] Choose the size first with /pregen radius <blocks> "
                            + "(or /pregen worldborder), or give it: /pregen start <world_k>."));
            return 0;
        }
        ServerLevel level = selectedLevel(source);
        return level == null ? 0
                : report(source, PregenRuns.start(level, chosen * 2, shape, centerX, centerZ, false));
    }

    /** /pregen start <world_k>: an area of world_k * 1000 blocks with the set shape and center. */
    private static int startPreGen(CommandSourceStack source, int worldK, boolean profile) {
        ServerLevel level = selectedLevel(source);
        return level == null ? 0
                : report(source, PregenRuns.start(level, worldK * 1000, shape, centerX, centerZ, profile));
    }

    /** /pregen radius <blocks>: the radius in blocks, half of the side length. */
    private static int setRadius(CommandSourceStack source, int blocks) {
        // The new radius is stored even while a run is active. That run keeps its own size, as
        // runningNote tells the caller.
        radius = blocks;
        source.sendSuccess(() -> Component.literal("§a[PreGen] Next /pregen start generates §f"
                + PregenRuns.areaText(blocks * 2, shape) + "§a" + runningNote()), true);
        return 1;
    }

    private static int setShape(CommandSourceStack source, ChunkBatchPlan.Shape chosen) {
        shape = chosen;
        source.sendSuccess(() -> Component.literal("§a[PreGen] Next /pregen start generates a §f"
                + (chosen == ChunkBatchPlan.Shape.CIRCLE ? "circle" : "square") + "§a" + runningNote()), true);
        return 1;
    }

    /** /pregen worldborder: sets the radius to half the border size and the center on the
     *  border center, as a square. The radius is capped at /pregen's largest radius;
     *  then the text says so. */
    private static int fromWorldBorder(CommandSourceStack source) {
        ServerLevel level = selectedLevel(source);
        if (level == null) {
            return 0;
        }
        WorldBorder border = level.getWorldBorder();
        // This is the same upper bound as the radius argument (1 to 50000). It keeps /pregen
        // worldborder from setting a radius the command could not set by hand.
        int hardLimit = 50000;
        double half = border.getSize() / 2.0;
        // Math.min with a double yields a double, so the result is floored and cast. For example,
        // a border of size 60000000 gives half 30000000, which is capped to 50000. A border of
        // size 1 gives half 0.5, which floors to 0 and is raised to 1, the smallest radius the
        // radius argument accepts.
        int chosen = (int) Math.max(1, Math.min(hardLimit, Math.floor(half)));

        // floor rounds toward negative infinity, unlike a plain int cast. A center of -0.5 becomes
        // -1 here, where a cast alone would give 0.
        centerX = (int) Math.floor(border.getCenterX());
        centerZ = (int) Math.floor(border.getCenterZ());
        radius = chosen;
        // The shape is forced to square because the border is square, even if circle was chosen
        // before.
        shape = ChunkBatchPlan.Shape.SQUARE;

        // The note is based on the uncapped half, so it appears only when capping actually changed
        // the radius.
        String limited = half > hardLimit
                ? " §7(the border is larger; this is /pregen's largest area)"
                : "";
        source.sendSuccess(() -> Component.literal(String.format(
                "§a[PreGen] From the world border: center §f[%d, %d]§a, %s%s§a. /pregen start generates it.",
                centerX, centerZ, PregenRuns.areaText(chosen * 2, ChunkBatchPlan.Shape.SQUARE), limited)), true);
        return 1;
    }

    /** /pregen spawn: centers the next run on the world spawn (block coordinates). */
    private static int fromSpawn(CommandSourceStack source) {
        ServerLevel level = selectedLevel(source);
        if (level == null) {
            return 0;
        }
        BlockPos spawn = level.getSharedSpawnPos();
        centerX = spawn.getX();
        centerZ = spawn.getZ();
        source.sendSuccess(() -> Component.literal(String.format(
                "§a[PreGen] Next /pregen start is centered on the world spawn §f[%d, %d]§a%s",
                centerX, centerZ, runningNote())), true);
        return 1;
    }

    /** The world that the next start uses: the one you picked, or the one you are in if none
     *  was picked. If the picked world is not loaded, this reports it and returns null. */
    private static ServerLevel selectedLevel(CommandSourceStack source) {
        ResourceKey<Level> worldKey = selectedWorld;
        // A picked world is looked up again on every call instead of being kept as a ServerLevel.
        // If that dimension is no longer loaded, the lookup gives null, the failure below is sent,
        // and callers return 0.
        ServerLevel level = worldKey != null ? source.getServer().getLevel(worldKey) : source.getLevel();
        if (level == null) {
            source.sendFailure(Component.literal(
                    "§c[PreGen] World " + worldKey.location()
                            + " is not loaded. Choose another with /pregen world <dimension>."));
        }
        return level;
    }

    /** /pregen resume: resumes the run saved for the selected world. */
    private static int resumePreGen(CommandSourceStack source) {
        ServerLevel level = selectedLevel(source);
        return level == null ? 0 : report(source, PregenRuns.resume(level));
    }

    private static int report(CommandSourceStack source, PregenRuns.Result result) {
        if (!result.started()) {
            // A refused start that is only a warning is shown in yellow, and any other refusal in
            // red. Either way the command returns 0.
            source.sendFailure(Component.literal(
                    (result.warning() ? "§e" : "§c") + "[PreGen] " + result.message()));
            return 0;
        }
        // A successful start with an empty message prints nothing and still returns 1.
        if (!result.message().isEmpty()) {
            source.sendSuccess(() -> Component.literal("§7[PreGen] " + result.message()), false);
        }
        return 1;
    }

    /** /pregen reset: deletes the save file of the selected world. Whether already generated
     *  chunks are passed over depends on skip_existing_chunks, not on this file. */
    private static int resetSaveFile(CommandSourceStack source) {
        // The running check and the delete both happen while holding the PregenRuns class monitor.
        // Any code that locks the same monitor therefore sees them as one step, and cannot start a
        // run between the check and the delete.
        synchronized (PregenRuns.class) {
            ServerLevel level = selectedLevel(source);
            if (level == null) {
                return 0;
            }
            // The save file of a running task is never deleted; the task has to be stopped first.
            if (PregenRuns.isRunning()) {
                source.sendFailure(Component.literal(
                        "§c[PreGen] Stop the running task before resetting its save file."));
                return 0;
            }
            try {
                // false means there was no save file to delete. That still counts as success and
                // returns 1.
                boolean deleted = PreGenSaveFile.delete(level);
                source.sendSuccess(() -> Component.literal(deleted
                        ? "§a[PreGen] Forgot Ultra Fast Pregen's progress in "
                                + level.dimension().location()
                                + "; chunks that exist on disk are still kept while "
                                + "skip_existing_chunks=true."
                        : "§7[PreGen] " + level.dimension().location()
                                + " has no Ultra Fast Pregen save file."), true);
                return 1;
            } catch (IOException failure) {
                source.sendFailure(Component.literal(
                        "§c[PreGen] Could not delete the save file: " + failure.getMessage()));
                return 0;
            }
        }
    }

    private static int setWorld(CommandSourceStack source, ServerLevel level) {
        // Only the dimension key is stored, so the world is resolved again at start time; see
        // selectedLevel.
        selectedWorld = level.dimension();
        source.sendSuccess(() -> Component.literal("§a[PreGen] Next /pregen start generates in §f"
                + level.dimension().location() + "§a" + runningNote()), true);
        return 1;
    }

    private static int setCenter(CommandSourceStack source, ColumnPos position) {
        // ColumnPos already holds block coordinates, so the center is stored in blocks with no
        // chunk conversion.
        centerX = position.x();
        centerZ = position.z();
        source.sendSuccess(() -> Component.literal(String.format(
                "§a[PreGen] Next /pregen start is centered on block §f[%d, %d]§a%s",
                position.x(), position.z(), runningNote())), true);
        return 1;
    }

    /** Parameters set while a run is in progress do not change that run. */
    private static String runningNote() {
        // The empty-run case returns a period, so every confirmation message ends in either the
        // note or a full stop.
        return PregenRuns.isRunning() ? " §7(the running task keeps its current settings)" : ".";
    }

    private static int showSettings(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal(settingsLine()), false);
        return 1;
    }

    /** One line with the parameters of the next start. */
    private static String settingsLine() {
        ResourceKey<Level> worldKey = selectedWorld;
        int chosen = radius;
        // With no radius set, the line says the size will come from /pregen start <world_k>,
        // because the plain /pregen start refuses to run then.
        String area = chosen > 0
                ? PregenRuns.areaText(chosen * 2, shape)
                : "a " + (shape == ChunkBatchPlan.Shape.CIRCLE ? "circle" : "square")
                        + " of the size given to /pregen start";
        return String.format(
                "§7[PreGen] Next start: world §f%s§7, center §f[%d, %d]§7, §f%s§7. "
                        + "Change with /pregen world, center, radius, shape, worldborder or spawn.",
                worldKey != null ? worldKey.location().toString() : "your current world",
                centerX, centerZ, area);
    }

    private static int stopPreGen(CommandSourceStack source) {
        // false means no task was active. A task that is active only gets a request and keeps
        // going until its current batch ends.
        if (!PregenRuns.stop()) {
            source.sendFailure(Component.literal("§e[PreGen] No active pre-generation task is running."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("§6[PreGen] Cancellation request sent. Task will stop after finishing current batch."), true);
        return 1;
    }

    private static int statusPreGen(CommandSourceStack source) {
        // The task is read once, so a run that ends during this method is still reported from the
        // same object rather than as null.
        DynamicBatchPreGen task = PregenRuns.current();
        if (task == null) {
            source.sendSuccess(() -> Component.literal("§7[PreGen] Status: §eIdle §7(No active pre-generation task).\n"
                    + settingsLine()), false);
            return 1;
        }

        int current = task.getCurrentBatchIndex();
        int completedBatches = task.getCompletedBatchesCount();
        int total = task.getTotalBatchesCount();
        int completedChunks = task.getCompletedChunksCount();
        int totalChunks = task.getTotalWorldChunks();

        double overallSpeed = task.getRealtimeChunksPerSecond();
        // 1048576 is 1024 * 1024, so these values are MiB. Used memory is total minus free, taken
        // from two separate reads. For example, 4096 total with 1024 free shows 3072.
        long totalMemoryMB = Runtime.getRuntime().totalMemory() / 1048576L;
        long usedMemoryMB = totalMemoryMB - (Runtime.getRuntime().freeMemory() / 1048576L);
        long maxMemoryMB = Runtime.getRuntime().maxMemory() / 1048576L;

        String msg = String.format(
                "§6========== [PreGen Status] ==========\n" +
                        "§aOverall Progress: §e%.1f%%\n" +
                        "§aCompleted Tiles: §e%d / %d\n" +
                        "§aProcessed Chunks: §f%d / %d §7(%d skipped: already generated)\n" +
                        "§aWorld: §f%s §7| §aCenter: §f[%d, %d]\n" +
                        "§aCurrent Tile: §f%d §7Block [%d, %d]\n" +
                        "§aOverall Speed: §f%.1f chunks/s\n" +
                        "§aElapsed Time: §f%s §7| §aRemaining ETA: §e%s\n" +
                        "§aJVM RAM Usage: §f%dMB / %dMB §7(Max: %dMB)\n" +
                        "§6=====================================",
                task.getProgressPercent(),
                completedBatches, total,
                completedChunks, totalChunks,
                task.getResumedChunksCount(),
                task.getWorldName(), task.getCenterX(), task.getCenterZ(),
                current, task.getCurrentMinX(), task.getCurrentMinZ(),
                overallSpeed,
                DynamicBatchPreGen.formatDuration(task.getElapsedMillis()),
                task.getEstimatedRemainingTime(),
                usedMemoryMB, totalMemoryMB, maxMemoryMB
        );

        source.sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }
}
