// Stand-in for the host's dedicated server (NeoForge's loader and Minecraft's server together): only
// the host's part of running a server with this mod, and a short face for tests.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * {@code java standin.StandInServer <world folder> <seed>}: opens the world, starts the server with
 * the mod, and reads console lines from standard input until {@code stop} or the end of input.
 */
public final class StandInServer implements AutoCloseable {
    private static final String MOD_ID = "ultrafastpregen";
    private static final String MOD_CLASS = "com.example.pregen.neoforge.NeoForgeEntrypoint";
    /** The game is launched once per JVM: one mod list, one config folder, one mod instance. */
    private static boolean launched;

    private final MinecraftServer server;

    private StandInServer(MinecraftServer server) {
        this.server = server;
    }

    /** A mod in the mod list, with the properties of its mods.toml and its @Mod class (null: nothing to construct). */
    public record ModEntry(String modId, String version, Map<String, Object> properties, Class<?> modClass)
            implements IModInfo {
        public ModEntry(String modId, String version, Map<String, Object> properties) {
            this(modId, version, properties, null);
        }

        @Override
        public String getModId() {
            return modId;
        }

        @Override
        public Object getVersion() {
            return version;
        }

        @Override
        public Map<String, Object> getModProperties() {
            return properties;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: standin.StandInServer <world folder> <seed>");
            System.exit(2);
        }
        try (StandInServer server = start(Path.of(args[0]), Long.parseLong(args[1]))) {
            BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = console.readLine()) != null; ) {
                line = line.strip();
                if (line.equals("stop") || line.equals("/stop")) {
                    break;
                }
                if (!line.isEmpty()) {
                    server.run(line);
                }
            }
        }
        System.exit(0);
    }

    /**
     * Starts a server on {@code worldFolder} (made when missing) with an overworld and a nether of
     * {@code seed}. The first start in a JVM also launches the game: the mod list (this mod and
     * {@code otherMods}), the config folder beside the world folder, and the construction of this
     * mod and then of the others' @Mod classes.
     * Later starts open another world in the same game, as a singleplayer game does.
     */
    public static synchronized StandInServer start(Path worldFolder, long seed, ModEntry... otherMods) throws IOException {
        Path world = worldFolder.toAbsolutePath().normalize();
        if (!launched) {
            launch(world.getParent(), otherMods);
        } else if (otherMods.length > 0) {
            throw new IllegalStateException("The game was launched already; its mod list is fixed");
        }
        PrimaryLevelData data = new PrimaryLevelData(new WorldOptions(seed, true, false));
        RegistryAccess registries = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        Registry<Biome> biomes = registries.registryOrThrow(Registries.BIOME);
        Map<ResourceKey<Level>, LevelStem> dimensions = new LinkedHashMap<>();
        dimensions.put(Level.OVERWORLD, stem(new DimensionType(true, -64, 384),
                new NoiseSettings(-64, 384, 1, 2), biomes.getHolderOrThrow(Biomes.PLAINS), 63, false));
        dimensions.put(Level.NETHER, stem(new DimensionType(false, 0, 256),
                new NoiseSettings(0, 128, 1, 2), biomes.getHolderOrThrow(Biomes.PLAINS), 32, true));
        MinecraftServer server = new MinecraftServer(
                LevelStorageSource.createDefault(world.getParent()).createAccess(world.getFileName().toString()),
                data, registries, dimensions, world.getParent());
        server.startServer();
        return new StandInServer(server);
    }

    private static LevelStem stem(DimensionType type, NoiseSettings noise, Holder<Biome> biome, int seaLevel, boolean lavaSea) {
        return new LevelStem(Holder.direct(type), new NoiseBasedChunkGenerator(new FixedBiomeSource(biome),
                Holder.direct(new NoiseGeneratorSettings(noise, Blocks.STONE.defaultBlockState(),
                        (lavaSea ? Blocks.LAVA : Blocks.WATER).defaultBlockState(), seaLevel))));
    }

    /** The loader's part: paths, mod list, then the mod's @Mod class constructed as the loader does. */
    private static void launch(Path gameDir, ModEntry... otherMods) throws IOException {
        FMLPaths.loadAbsolutePaths(gameDir);
        List<IModInfo> mods = new ArrayList<>();
        // This mod's properties are left empty here, where NeoForge fills them from the
        // modproperties table of its mods.toml.
        mods.add(new ModEntry(MOD_ID, modVersion(), Map.of()));
        mods.addAll(List.of(otherMods));
        ModList.of(mods);
        List<Class<?>> modClasses = new ArrayList<>();
        try {
            modClasses.add(Class.forName(MOD_CLASS));
            for (ModEntry other : otherMods) {
                if (other.modClass() != null) {
                    modClasses.add(other.modClass());
                }
            }
            for (Class<?> modClass : modClasses) {
                // Only a public constructor with no arguments is used, where NeoForge's loader
                // also accepts constructors taking the mod's event bus or container and passes
                // them in.
                modClass.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Could not construct a mod", failure);
        }
        launched = true;
    }

    /** The mod's version from the mods.toml on the class path; without one the launch fails, as the loader's does. */
    private static String modVersion() throws IOException {
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("META-INF/mods.toml")) {
            if (in != null) {
                // A value holding "$" never matches, so a version placeholder that NeoForge would
                // fill in from the jar makes the launch fail here.
                Matcher version = Pattern.compile("(?m)^\\s*version\\s*=\\s*\"([^\"$]+)\"")
                        .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (version.find()) {
                    return version.group(1);
                }
            }
        }
        throw new IOException("META-INF/mods.toml with the mod's version is missing");
    }

    public MinecraftServer server() {
        return server;
    }

    /**
     * Runs a console line (operator level 4, leading "/" optional) on the server thread and returns
     * what it printed, replies sent on to the server thread included.
     */
    public List<String> run(String line) {
        List<String> replies = new ArrayList<>();
        CommandSourceStack console = new CommandSourceStack(message -> {
            System.out.println(message.getString());
            synchronized (replies) {
                replies.add(message.getString());
            }
        }, server.overworld(), 4, "Server", server, null);
        server.submit(() -> server.getCommands().performPrefixedCommand(console, line)).join();
        // Tasks the command queued for the server thread run before this one.
        server.submit(() -> null).join();
        synchronized (replies) {
            return List.copyOf(replies);
        }
    }

    /** Waits until the server has ticked {@code ticks} more times. */
    public void tick(int ticks) throws InterruptedException {
        // The count is in overworld game time, polled every 5 ms, so it also returns once the
        // server stops running, even before that many ticks have passed.
        long until = server.overworld().getGameTime() + ticks;
        while (server.overworld().getGameTime() < until && server.isRunning()) {
            Thread.sleep(5);
        }
    }

    /** Stops the server: the stopping event, then every level saved and closed. */
    public void stop() {
        server.halt(true);
    }

    @Override
    public void close() {
        stop();
    }
}
