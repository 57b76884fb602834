/*
 * Holds the startup facts the loader glue hands in and passes other mods' compatibility calls on
 * to WorldgenCompat. init runs first and installs the API through PregenApiImpl with the version.
 * platform then records the loader name and a snapshot of the mod map, which
 * WorldgenCompat.chunkSystemReplacement reads. The static fields are volatile, so values written
 * at startup are seen by any thread that reads them later. runtimeNames is public and is written
 * from outside this class.
 */
package com.example.pregen;

import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The platform-neutral core of the mod: what the loader glue hands over at start (the config
 * folder, the version, the loader and its mod list, other mods' compatibility declarations).
 */
public final class PreGenMod {
    /**
     * One shared logger under a fixed name; other classes, such as WorldgenCompat for its [PreGen]
     * messages, log through it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("ultrafastpregen");

    /** The loader's config folder, where ultrafastpregen.conf lives; null before {@link #init}. */
    static volatile Path configDirectory;
    /** The loader's name, as the API's server facts report it; null before {@link #platform}. */
    static volatile String loader;
    /** Loaded mods, id to version; empty before {@link #platform}. */
    static volatile Map<String, String> mods = Map.of();
    /**
     * Translates intermediary names to the names the running game uses, for the calls of
     * Minecraft 1.20.5 and later that are reached by reflection. Null where classes carry their
     * own names, as on NeoForge: then the direct pre-1.20.5 calls are used.
     */
    public static volatile RuntimeNames runtimeNames;

    /** Intermediary names to runtime names. */
    public interface RuntimeNames {
        /** The runtime name of a class given by its intermediary name ({@code net.minecraft.class_1234}). */
        String className(String intermediary);

        /** The runtime name of a method, given its intermediary owner, name and descriptor. */
        String methodName(String owner, String name, String descriptor);
    }

    private PreGenMod() {}

    /** Runs first: keeps the config folder and publishes the API with this mod's version. */
    public static void init(Path configDir, String version) {
        configDirectory = configDir;
        // The one place that knows the version, so the API is installed from here.
        PregenApiImpl.install(version);
    }

    /** The loader and the loaded mods (id to version), for the API's facts and the compatibility checks. */
    public static void platform(String loaderName, Map<String, String> loadedMods) {
        loader = loaderName;
        // Map.copyOf keeps an immutable snapshot, so later changes to the caller's map are not
        // seen, and it throws on a null key or value. Readers see either the empty default or the
        // whole copied map, never a half-filled one.
        mods = Map.copyOf(loadedMods);
    }

    /** Another mod declares its mixin compatible with the terrain shortcuts. See {@link WorldgenCompat}. */
    public static void declareCompatibleMixin(String mixin, String modId) {
        // Forwarded unchanged; WorldgenCompat then drops every gate's cached verdict, so the
        // declaration counts from the next query on.
        WorldgenCompat.declareCompatibleMixin(mixin, modId);
    }

    /** Another mod needs Minecraft's own terrain generation. See {@link WorldgenCompat}. */
    public static void requireMinecraftTerrain(String modId, String reason) {
        // Takes effect at once: from the next call on, every terrain gate's allowed() answers
        // false, whatever verdict it had cached.
        WorldgenCompat.requireMinecraftTerrain(modId, reason);
    }
}
