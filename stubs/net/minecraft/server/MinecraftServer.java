// Stand-in for Minecraft's MinecraftServer, as NeoForge patches it: the server thread with its task
// queue and ticks, the levels, the world folder and the commands. Only what the mod and the stand-in
// dedicated server call. It implements the mod's accessor itself, as the mixin would.
package net.minecraft.server;

import com.example.pregen.mixin.MinecraftServerAccessor;
import com.mojang.authlib.GameProfile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TickEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements Executor, MinecraftServerAccessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final LevelStorageSource.LevelStorageAccess storageSource;
    private final WorldData worldData;
    private final RegistryAccess registries;
    private final Map<ResourceKey<Level>, LevelStem> dimensions;
    private final Path serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    /** Chunk work off the server thread, as Minecraft's background executor does it. */
    private final Executor executor = ForkJoinPool.commonPool();
    private final PackRepository packRepository = new PackRepository();
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Commands commands;
    private final Thread serverThread = new Thread(this::runServer, "Server thread");
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private volatile boolean running = true;

    /**
     * Loads the server's resources: the data packs and the command tree, which is when mods
     * register their commands. The levels are made on the server thread, see {@link #startServer}.
     */
    public MinecraftServer(LevelStorageSource.LevelStorageAccess storageSource, WorldData worldData,
            RegistryAccess registries, Map<ResourceKey<Level>, LevelStem> dimensions, Path serverDirectory) {
        this.storageSource = storageSource;
        this.worldData = worldData;
        this.registries = registries;
        this.dimensions = dimensions;
        this.serverDirectory = serverDirectory;
        // The selection is always vanilla alone, not the packs the world's data configuration
        // names, as in Minecraft.
        this.packRepository.setSelected(List.of("vanilla"));
        this.commands = new Commands(Commands.CommandSelection.DEDICATED, new CommandBuildContext() { });
    }

    /** Starts the server thread and waits until its levels are made and the start is announced. */
    public void startServer() {
        serverThread.start();
        started.join();
    }

    /** The server thread: levels, the start event, then a tick every 50 ms with the queued tasks run between ticks. */
    private void runServer() {
        try {
            // No spawn chunks are loaded ahead of the start here, unlike Minecraft's start.
            createLevels();
            // Only this start event is posted; NeoForge also posts ServerAboutToStartEvent before
            // the levels are made and ServerStartedEvent once the start completes.
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
            started.complete(null);
            long nextTick = System.nanoTime();
            while (running) {
                tickServer();
                nextTick += TICK_NANOS;
                for (long left; running && (left = nextTick - System.nanoTime()) > 0; ) {
                    Runnable task = tasks.poll(left, TimeUnit.NANOSECONDS);
                    if (task != null) {
                        task.run();
                    }
                }
            }
        } catch (Throwable failure) {
            // Minecraft also writes a crash report on such a failure; here only the log line is
            // written.
            LOGGER.error("Encountered an unexpected exception", failure);
            started.completeExceptionally(failure);
        } finally {
            stopServer();
        }
    }

    private void createLevels() {
        for (Map.Entry<ResourceKey<Level>, LevelStem> dimension : dimensions.entrySet()) {
            boolean overworld = dimension.getKey() == Level.OVERWORLD;
            levels.put(dimension.getKey(), new ServerLevel(this, executor, storageSource,
                    overworld ? worldData.overworldData() : new DerivedLevelData(worldData, worldData.overworldData()),
                    dimension.getKey(), dimension.getValue(), null, worldData.isDebugWorld(),
                    BiomeManager.obfuscateSeed(worldData.worldGenOptions().seed()), List.of(), overworld,
                    overworld ? null : overworld().getRandomSequences()));
        }
        // A new world's spawn: the surface at 0, 0. The stand-in keeps no level.dat, so every world is new.
        ServerLevel overworld = overworld();
        int surface = overworld.getChunkSource().getGenerator().getBaseHeight(0, 0, Heightmap.Types.WORLD_SURFACE_WG,
                overworld, overworld.getChunkSource().randomState());
        worldData.overworldData().setSpawn(new BlockPos(0, surface, 0), 0.0F);
    }

    /**
     * Only the tick events and the level clocks run; Minecraft's tick also handles players,
     * connections and the periodic autosave, none of which happens here.
     */
    private void tickServer() {
        NeoForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(this, TickEvent.Phase.START));
        for (ServerLevel level : getAllLevels()) {
            level.tick();
        }
        NeoForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(this, TickEvent.Phase.END));
    }

    /** On the server thread once halted: the stop is announced, then every level is saved and closed. */
    private void stopServer() {
        try {
            // NeoForge also posts ServerStoppedEvent once the server has stopped; none is posted
            // here.
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
            for (ServerLevel level : getAllLevels()) {
                level.save(null, true, false);
            }
            for (ServerLevel level : getAllLevels()) {
                level.close();
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.error("Exception closing the level", failure);
        } finally {
            stopped.complete(null);
        }
    }

    /** Asks the server to stop after its current tick; with {@code waitForShutdown} until it has. */
    public void halt(boolean waitForShutdown) {
        running = false;
        if (waitForShutdown && !isSameThread()) {
            stopped.join();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Tasks go to the server thread, except on it and once the server has stopped: then they run at once. */
    private boolean scheduleExecutables() {
        return !isSameThread() && !stopped.isDone();
    }

    @Override
    public void execute(Runnable task) {
        if (scheduleExecutables()) {
            tasks.add(task);
        } else {
            task.run();
        }
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return scheduleExecutables() ? CompletableFuture.supplyAsync(task, this) : CompletableFuture.completedFuture(task.get());
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Path getWorldPath(LevelResource resource) {
        return storageSource.getLevelPath(resource);
    }

    public File getServerDirectory() {
        return serverDirectory.toFile();
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public PackRepository getPackRepository() {
        return packRepository;
    }

    public StructureTemplateManager getStructureManager() {
        return structureTemplateManager;
    }

    public Commands getCommands() {
        return commands;
    }

    /** A dedicated server has no singleplayer owner. */
    public boolean isSingleplayerOwner(GameProfile profile) {
        return false;
    }

    /**
     * This is the JVM-wide common ForkJoinPool, whereas Minecraft's background executor is a pool
     * of its own.
     */
    @Override
    public Executor pregen$getExecutor() {
        return executor;
    }

    @Override
    public LevelStorageSource.LevelStorageAccess pregen$getStorageSource() {
        return storageSource;
    }

    @Override
    public Map<ResourceKey<Level>, ServerLevel> pregen$getLevels() {
        return levels;
    }
}
