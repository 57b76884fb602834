package com.example.pregen.neoforge;

import com.example.pregen.PreGenMod;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
			var loaded = (java.util.List<Object>) modList.getMethod("getMods").invoke(list);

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
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IllegalStateException(
					"Ultra Fast Pregen does not know this version of NeoForge (" + e + ")", e);
		}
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
