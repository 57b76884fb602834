/*
 * Implements the PregenWorlds API on the server that PregenRuns currently holds, covering folders,
 * dimensions, and fingerprints of each dimension's generator. It can also open and close extra
 * ServerLevels copied from a loaded dimension, read and write chunk NBT through WorldChunkIO, and
 * register commands that callers add. Every server lookup goes through server(), which throws when
 * none is running, and work that changes the world runs on the server thread through onServer. The
 * separate set is shared by openSeparateWorld, closeSeparateWorld and facts, so open separate
 * worlds stay out of facts. registerCommands reads the commands map when it is called, so handlers
 * must be added before then.
 */
package com.example.pregen;

import com.example.pregen.mixin.MinecraftServerAccessor;
import com.example.pregen.mixin.PersistentEntitySectionManagerAccessor;
import com.example.pregen.mixin.ServerLevelAccessor;
import com.google.gson.JsonElement;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.serialization.JsonOps;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

/**
 * The implementation behind {@link PregenWorlds}. Every call goes through the
 * server the mod is currently running on.
 */
final class PregenWorldsImpl
implements PregenWorlds {
    /**
     * The single instance; the private constructor prevents any other.
     */
    static final PregenWorldsImpl INSTANCE = new PregenWorldsImpl();

    /**
     * A proxy whose every method does nothing and returns null, given to each separate world as
     * its progress listener.
     */
    private static final ChunkProgressListener NO_PROGRESS = (ChunkProgressListener)Proxy.newProxyInstance(
            ChunkProgressListener.class.getClassLoader(),
            new Class[]{ChunkProgressListener.class},
            (proxy, method, arguments) -> null);

    /**
     * Handlers by command name; adding a name again replaces the earlier handler.
     */
    private final Map<String, PregenWorlds.CommandHandler> commands = new ConcurrentHashMap<>();
    /**
     * Ids of worlds opened by openSeparateWorld and not yet closed; facts skips these.
     */
    private final Set<String> separate = ConcurrentHashMap.newKeySet();

    private PregenWorldsImpl() {
    }

    private static MinecraftServer server() {
        // PregenRuns.server is read on every call, so no reference to an old server is kept.
        MinecraftServer current = PregenRuns.server;
        if (current == null) {
            throw new IllegalStateException("No server is running.");
        }
        return current;
    }

    private static ServerLevel level(String dimension) {
        // Throws IllegalArgumentException instead of returning null when the dimension is not
        // loaded.
        ServerLevel level = PregenRuns.level(server(), dimension);
        if (level == null) {
            throw new IllegalArgumentException("Dimension " + dimension + " is not loaded.");
        }
        return level;
    }

    private static <T> T onServer(Supplier<T> action) {
        MinecraftServer server = server();
        try {
            // Runs the action directly when already on the server thread, because submitting and
            // then joining from that thread would wait on a task queued behind itself; otherwise
            // the caller blocks until the server has run it.
            return server.isSameThread() ? action.get() : server.submit(action).join();
        } catch (CompletionException failure) {
            // The action's own exception reaches the caller, as it does on the server thread.
            throw failure.getCause() instanceof RuntimeException cause ? cause : failure;
        }
    }

    // What the server is made of ----------------------------------------------

    @Override
    public boolean serverRunning() {
        MinecraftServer current = PregenRuns.server;
        // Unlike server(), this never throws; it returns false when no server is held or the held
        // one has stopped.
        return current != null && current.isRunning();
    }

    @Override
    public Path worldFolder() {
        // Absolute and normalized, so paths can be compared as they stand.
        return server().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
    }

    @Override
    public Path serverFolder() {
        return server().getServerDirectory().toPath().toAbsolutePath().normalize();
    }

    @Override
    public List<String> dimensions() {
        // Includes separate worlds, unlike facts.
        List<String> ids = new ArrayList<>();
        for (ServerLevel level : PregenRuns.levels(server())) {
            ids.add(level.dimension().location().toString());
        }
        return ids;
    }

    @Override
    public Path dimensionFolder(String dimension) {
        // The folder is worked out from the id alone, so it is returned even for a dimension that
        // is not loaded; a malformed id throws from the ResourceLocation constructor.
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, new ResourceLocation(dimension));
        return DimensionType.getStorageFolder(key, this.worldFolder()).toAbsolutePath().normalize();
    }

    @Override
    public PregenWorlds.ServerFacts facts() {
        MinecraftServer server = server();
        // A TreeMap keeps dimensions sorted by id, so the facts come out in the same order every
        // time.
        Map<String, PregenWorlds.DimensionFacts> dimensions = new TreeMap<>();
        // Registry-aware ops let the generator codec write references to registry entries.
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        for (ServerLevel level : PregenRuns.levels(server)) {
            String id = level.dimension().location().toString();
            if (this.separate.contains(id)) {
                continue;
            }
            ChunkGenerator generator = level.getChunkSource().getGenerator();
            // Encodes the generator's settings as JSON; when encoding gives no result, the class
            // name is used instead, so a hash is still produced.
            String settings = SeamWrites.result(ChunkGenerator.CODEC.encodeStart(ops, generator))
                    .map(JsonElement::toString)
                    .orElse("not encodable: " + generator.getClass().getName());
            // Each dimension is described by two hashes: its generator settings and a sample of
            // terrain and biomes from probe.
            dimensions.put(id, new PregenWorlds.DimensionFacts(sha256(settings), probe(level)));
        }
        // The mod map and pack ids are copied, so the facts do not change with the server's own
        // collections.
        return new PregenWorlds.ServerFacts(
                SharedConstants.getCurrentVersion().getName(),
                SharedConstants.getCurrentVersion().getDataVersion().getVersion(),
                server.getWorldData().worldGenOptions().seed(),
                PreGenMod.loader,
                new TreeMap<>(PreGenMod.mods),
                new ArrayList<>(server.getPackRepository().getSelectedIds()),
                dimensions);
    }

    @Override
    public int dataVersion() {
        return SharedConstants.getCurrentVersion().getDataVersion().getVersion();
    }

    /**
     * Fingerprints actual generation by sampling an 8 by 8 grid of columns 4099 blocks apart, then
     * hashing the text of each column's height and biome.
     */
    private static String probe(ServerLevel level) {
        StringBuilder out = new StringBuilder();
        try {
            ChunkGenerator generator = level.getChunkSource().getGenerator();
            RandomState random = level.getChunkSource().randomState();
            for (int i = 0; i < 8; ++i) {
                for (int j = 0; j < 8; ++j) {
                    // For example, i = 0 gives x = -4 * 4099 + 13 = -16383, and i = 7 gives 12310;
                    // z runs from -16389 to 12304 in the same way.
                    int x = (i - 4) * 4099 + 13;
                    int z = (j - 4) * 4099 + 7;
                    int height = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                    // The clamp applies only to the biome lookup; for a build range of -64 to 320,
                    // a height of 400 gives y = 319, and the unclamped height is still written to
                    // the text.
                    int y = Math.max(level.getMinBuildHeight(), Math.min(height, level.getMaxBuildHeight() - 1));
                    // QuartPos.fromBlock turns block coordinates into the four-block cells that
                    // biomes are stored in.
                    Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), random.sampler());
                    // A biome with no registry key is written as "?".
                    out.append(x).append(',').append(z).append('=').append(height).append(' ').append(biome.unwrapKey().map(key -> key.location().toString()).orElse("?")).append(';');
                }
            }
        } catch (RuntimeException failure) {
            // A failure ends the sampling but keeps what was written so far and names the
            // exception class, so probe still returns a hash instead of throwing.
            out.append("failed: ").append(failure.getClass().getName());
        }
        return sha256(out.toString());
    }

    private static String sha256(String text) {
        try {
            // Gives 64 lowercase hex characters for the UTF-8 bytes of the text.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Java platforms must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(impossible);
        }
    }

    // Separate worlds ---------------------------------------------------------

    @Override
    public int neighborChunks() {
        return InMemoryChunkGrid.PADDING;
    }

    @Override
    public Path separateWorldFolder(String like, String id) {
        // The like argument is ignored; the folder depends only on id.
        return this.dimensionFolder(id);
    }

    @Override
    public String openSeparateWorld(String like, String id) {
        // All of the opening, including the check for an existing world, happens on the server
        // thread.
        return onServer(() -> {
            MinecraftServer server = server();
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, new ResourceLocation(id));
            // Refuses any id already loaded, including ordinary dimensions.
            if (server.getLevel(key) != null) {
                throw new IllegalStateException("The world " + id + " is open.");
            }
            // The source dimension must be loaded, or this throws IllegalArgumentException.
            ServerLevel target = level(like);
            MinecraftServerAccessor access = (MinecraftServerAccessor)server;
            WorldData data = server.getWorldData();
            // The new world shares the dimension type and the same generator object as the like
            // dimension.
            LevelStem stem = new LevelStem(target.dimensionTypeRegistration(), target.getChunkSource().getGenerator());
            ServerLevel level = new ServerLevel(server, access.pregen$getExecutor(), access.pregen$getStorageSource(),
                            new DerivedLevelData(data, data.overworldData()), key, stem, NO_PROGRESS,
                            data.isDebugWorld(), BiomeManager.obfuscateSeed(data.worldGenOptions().seed()),
                            List.of(), false, server.overworld().getRandomSequences());
            // Putting it in the server's level map lets server.getLevel find it, which also makes
            // a second open of the same id fail.
            access.pregen$getLevels().put(key, level);
            // Recorded only after the world is in the map, so facts never skips an id that did not
            // open.
            this.separate.add(id);
            PreGenMod.LOGGER.info("[PreGen] Opened the separate world {} for {}", id, like);
            return id;
        });
    }

    @Override
    public void closeSeparateWorld(String id) throws IOException {
        // The supplier cannot throw IOException, so it returns the exception as a value and it is
        // rethrown on the caller's thread.
        IOException failed = onServer(() -> {
            try {
                ServerLevel level = PregenRuns.level(server(), id);
                if (level == null) {
                    // An id that is not loaded makes this a no-op.
                    return null;
                }
                ((MinecraftServerAccessor)server()).pregen$getLevels().remove(level.dimension());
                // The world is taken out of the map first, then saved with a flush, and only then
                // closed.
                level.save(null, true, false);
                level.close();
                PreGenMod.LOGGER.info("[PreGen] Closed the separate world {}", id);
                return null;
            } catch (IOException ioFailure) {
                return ioFailure;
            } finally {
                // Runs on every path, so the id leaves the separate set even when the world was
                // not loaded or saving failed.
                this.separate.remove(id);
            }
        });
        if (failed != null) {
            throw failed;
        }
    }

    // Chunks ------------------------------------------------------------------

    @Override
    public List<PregenWorlds.StoredChunk> readChunks(String dimension, long[] chunks) throws IOException {
        WorldChunkIO chunkIo = WorldChunkIO.forLevel(level(dimension));
        // Every load starts before any is awaited, so reads can overlap; the LinkedHashMap keeps
        // request order, and a repeated position becomes one entry.
        Map<Long, CompletableFuture<Optional<CompoundTag>>> loads = new LinkedHashMap<>();
        for (long chunk : chunks) {
            loads.put(chunk, chunkIo.load(chunk));
        }
        List<PregenWorlds.StoredChunk> stored = new ArrayList<>();
        for (Map.Entry<Long, CompletableFuture<Optional<CompoundTag>>> load : loads.entrySet()) {
            // A failed load comes out as an IOException through join.
            Optional<CompoundTag> tag = join(load.getValue());
            if (tag.isEmpty()) {
                // Positions with no stored data are left out, so the result can be shorter than
                // the request.
                continue;
            }
            stored.add(new PregenWorlds.StoredChunk(load.getKey(), WorldChunkIO.encode(tag.get()),
                    WorldChunkIO.hash(tag.get()), WorldChunkIO.isFullyGenerated(tag.get())));
        }
        return stored;
    }

    @Override
    public long[] heldChunks(String dimension, long[] chunks) {
        // Blocks the calling thread until the server reports which of the positions it holds.
        return WorldChunkIO.findHeldByServer(level(dimension), new LongArrayList(chunks))
                .join().toLongArray();
    }

    @Override
    public PregenWorlds.WriteResult writeChunks(String dimension, PregenWorlds.Store store,
                                                List<PregenWorlds.ChunkWrite> chunks, PregenWorlds.WriteRule rule,
                                                boolean dryRun) throws IOException {
        return io(level(dimension), store).writeFrames(chunks, rule, dryRun);
    }

    /**
     * The chunk IO behind the given store. Fails when another mod replaced
     * the permanent entity storage.
     */
    private static WorldChunkIO io(ServerLevel level, PregenWorlds.Store store) throws IOException {
        // CHUNKS uses the region storage; any other store goes through the permanent entity
        // storage.
        if (store == PregenWorlds.Store.CHUNKS) {
            return WorldChunkIO.forLevel(level);
        }
        Object manager = ((ServerLevelAccessor)level).pregen$getEntityManager();
        EntityPersistentStorage<?> storage = ((PersistentEntitySectionManagerAccessor)manager).pregen$getPermanentStorage();
        // Only vanilla EntityStorage is supported, because its worker is found by reflection.
        if (storage instanceof EntityStorage entities) {
            return new WorldChunkIO(entityWorker(entities));
        }
        throw new IOException("Another mod replaced the entities storage of " + level.dimension().location() + ".");
    }

    /**
     * {@link EntityStorage}'s worker is a private member, so this finds it by
     * its type, in the storage itself or one field deep, and says so when it
     * cannot.
     */
    private static IOWorker entityWorker(EntityStorage storage) throws IOException {
        try {
            // The worker may be a field of the storage itself.
            IOWorker direct = workerIn(storage);
            if (direct != null) {
                return direct;
            }
            // Looks one field deep, through the fields declared on EntityStorage itself.
            for (Field field : EntityStorage.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                Object inner = field.get(storage);
                // Skips null values and java.* classes, whose fields the module system does not
                // open to reflection.
                IOWorker worker = inner == null || inner.getClass().getName().startsWith("java.")
                        ? null : workerIn(inner);
                if (worker != null) {
                    return worker;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Reflection failures, including refused access, are reported as IOException so
            // callers deal with one failure type.
            throw new IOException("Could not reach the entities storage: " + failure);
        }
        throw new IOException("The entities storage has no IO worker on this version.");
    }

    private static IOWorker workerIn(Object holder) throws ReflectiveOperationException {
        for (Field field : holder.getClass().getDeclaredFields()) {
            // Matches only a field whose declared type is exactly IOWorker; the first match is
            // returned even if its value is null.
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() == IOWorker.class) {
                field.setAccessible(true);
                return (IOWorker)field.get(holder);
            }
        }
        return null;
    }

    static <T> T join(CompletableFuture<T> future) throws IOException {
        try {
            return future.join();
        } catch (CompletionException failure) {
            // Falls back to the CompletionException itself when it has no cause.
            Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
            if (cause instanceof IOException io) {
                throw io;
            }
            // A cause that is not an IOException is wrapped, keeping its message.
            throw new IOException(cause.getMessage(), cause);
        }
    }

    // Commands ----------------------------------------------------------------

    @Override
    public void addCommand(String name, PregenWorlds.CommandHandler handler) {
        this.commands.put(name, handler);
    }

    /**
     * Registers every added command, each with an optional greedy argument
     * string.
     */
    void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each command needs permission level 2 or a singleplayer owner; the bare command runs
        // with an empty argument string, and the greedy argument takes the rest of the line.
        this.commands.forEach((name, handler) -> dispatcher.register(Commands.literal(name)
                .requires(source -> source.hasPermission(2) || PreGenCommand.isSingleplayerOwner(source))
                .executes(context -> run(handler, "", context.getSource()))
                .then(Commands.argument("arguments", StringArgumentType.greedyString())
                        .executes(context -> run(handler, StringArgumentType.getString(context, "arguments"), context.getSource())))));
    }

    private static int run(PregenWorlds.CommandHandler handler, String arguments, CommandSourceStack source) {
        // Brigadier receives 1 when the handler succeeds and 0 when it does not.
        return handler.run(arguments, new Reply(source)) ? 1 : 0;
    }

    private record Reply(CommandSourceStack source) implements PregenWorlds.CommandReply {
        @Override
        public void tell(String message, boolean toOperators) {
            // Send these onto the server's thread
            this.source.getServer().execute(() -> this.source.sendSuccess(() -> Component.literal(message), toOperators));
        }

        @Override
        public void fail(String message) {
            // Also queued on the server thread, so handlers may fail from any thread.
            this.source.getServer().execute(() -> this.source.sendFailure(Component.literal(message)));
        }

        @Override
        public boolean hasPermission(int level) {
            // Uses the same rule as the command's requirement, at any level the handler asks for.
            return this.source.hasPermission(level) || PreGenCommand.isSingleplayerOwner(this.source);
        }

        @Override
        public String name() {
            return this.source.getTextName();
        }
    }
}
