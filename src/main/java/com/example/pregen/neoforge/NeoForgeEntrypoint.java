package com.example.pregen.neoforge;

import com.example.pregen.PreGenCommand;
import com.example.pregen.PreGenMod;
import com.example.pregen.PregenRuns;
import com.mojang.brigadier.CommandDispatcher;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.common.Mod;

/**
 * Lifecycle glue: maps loaded mods (and the compatibility declarations read from their mod properties) into the
 * platform-neutral core.
 */
@Mod("ultrafastpregen")
public final class NeoForgeEntrypoint {
	/**
	 * Everything is reached by reflection, so one jar runs against several NeoForge versions. Any
	 * missing class, method or field, or any failing call, ends in an IllegalStateException that
	 * stops construction.
	 */
	@SuppressWarnings("unchecked")
	public NeoForgeEntrypoint() {
		try {
			Class<?> modList = Class.forName("net.neoforged.fml.ModList");
			Object list = modList.getMethod("get").invoke(null);
			var loaded = (List<Object>) modList.getMethod("getMods").invoke(list);

			Class<?> modInfo = modInfoClass();
			Method getModId = modInfo.getMethod("getModId");
			Method getVersion = modInfo.getMethod("getVersion");
			Method getProperties = modInfo.getMethod("getModProperties");

			// Sorted by mod id. A repeated id keeps the version of the later entry.
			Map<String, String> mods = new TreeMap<>();
			for (Object mod : loaded) {
				// The version is an object rather than a string, so it is turned into text here.
				mods.put((String) getModId.invoke(mod), String.valueOf(getVersion.invoke(mod)));
			}

			Class<?> fmlPaths = Class.forName("net.neoforged.fml.loading.FMLPaths");
			// CONFIGDIR is an enum constant, and get() on it gives the config directory path.
			Object getter = fmlPaths.getMethod("get").invoke(fmlPaths.getField("CONFIGDIR").get(null));
			// Init runs before any compatibility declaration and before platform(). This mod's
			// version falls back to "unknown" when its id is absent.
			PreGenMod.init((Path) getter, mods.getOrDefault("ultrafastpregen", "unknown"));

			// A second pass over the same list, so declarations reach a core that has already been
			// initialized.
			for (Object mod : loaded) {
				String id = (String) getModId.invoke(mod);
				@SuppressWarnings("unchecked")
				Map<String, Object> props = (Map<String, Object>) getProperties.invoke(mod);
				readCompatibility(id, props);
			}
			PreGenMod.platform("neoforge", mods);

			// The game bus: the command tree, and the server's start, ticks and stop. Every event
			// class and getter is looked up here, so a missing one stops construction too.
			Object bus = Class.forName("net.neoforged.neoforge.common.NeoForge").getField("EVENT_BUS").get(null);
			Method addListener = Class.forName("net.neoforged.bus.api.IEventBus")
					.getMethod("addListener", Class.class, Consumer.class);
			Class<?> commands = Class.forName("net.neoforged.neoforge.event.RegisterCommandsEvent");
			Method dispatcher = commands.getMethod("getDispatcher");
			Method buildContext = commands.getMethod("getBuildContext");
			Method selection = commands.getMethod("getCommandSelection");
			listen(bus, addListener, commands, event -> PreGenCommand.register(
					(CommandDispatcher<CommandSourceStack>) dispatcher.invoke(event),
					(CommandBuildContext) buildContext.invoke(event),
					(Commands.CommandSelection) selection.invoke(event)));
			onServer(bus, addListener, "net.neoforged.neoforge.event.server.ServerStartingEvent", PregenRuns::onServerCreated);
			// Both phases of every tick; onServerTick acts only on the first tick of each server.
			onServer(bus, addListener, "net.neoforged.neoforge.event.TickEvent$ServerTickEvent", PregenRuns::onServerTick);
			onServer(bus, addListener, "net.neoforged.neoforge.event.server.ServerStoppingEvent", PregenRuns::onServerStopping);
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IllegalStateException(
					"Ultra Fast Pregen does not know this version of NeoForge (" + e + ")", e);
		}
	}

	/** A listener that reads its event by reflection. */
	private interface Listener {
		void on(Object event) throws ReflectiveOperationException;
	}

	private static void listen(Object bus, Method addListener, Class<?> event, Listener listener)
			throws ReflectiveOperationException {
		Consumer<Object> consumer = posted -> {
			try {
				listener.on(posted);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Ultra Fast Pregen could not read " + event.getName() + " (" + e + ")", e);
			}
		};
		addListener.invoke(bus, event, consumer);
	}

	/** Listens to a server event, handing its getServer() on. */
	private static void onServer(Object bus, Method addListener, String event, Consumer<MinecraftServer> action)
			throws ReflectiveOperationException {
		Class<?> type = Class.forName(event);
		Method getServer = type.getMethod("getServer");
		listen(bus, addListener, type, posted -> action.accept((MinecraftServer) getServer.invoke(posted)));
	}

	// The mod-info interface moved packages; fall back to the older name.
	private static Class<?> modInfoClass() throws ClassNotFoundException {
		try {
			return Class.forName("net.neoforged.neoforgespi.language.IModInfo");
		} catch (ClassNotFoundException before204) {
			return Class.forName("net.minecraftforge.forgespi.language.IModInfo");
		}
	}

	/**
	 * Compatibility declarations from a mod's properties: {@code ultrafastpregen_compatible_mixins} lists mixins the
	 * mod declares compatible, and {@code ultrafastpregen_minecraft_terrain} gives a reason the mod requires
	 * Minecraft's own terrain generation.
	 */
	@SuppressWarnings("unchecked")
	private static void readCompatibility(String id, Map<?, ?> props) {
		// A mod without properties declares nothing.
		if (props == null) {
			return;
		}
		// Values of any other type are ignored, as are non-string entries in the list.
		if (props.get("ultrafastpregen_compatible_mixins") instanceof List<?> mixins) {
			for (Object mixin : mixins) {
				if (mixin instanceof String s) {
					PreGenMod.declareCompatibleMixin(s, id);
				}
			}
		}
		if (props.get("ultrafastpregen_minecraft_terrain") instanceof String reason) {
			PreGenMod.requireMinecraftTerrain(id, reason);
		}
	}
}
