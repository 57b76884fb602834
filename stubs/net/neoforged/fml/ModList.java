// Stand-in for NeoForge's ModList: the loaded mods, as the loader fills it.
package net.neoforged.fml;

import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    private static ModList instance;
    private final List<IModInfo> mods;

    private ModList(List<IModInfo> mods) {
        this.mods = List.copyOf(mods);
    }

    /** The loader's part: the list of this game. */
    public static ModList of(List<IModInfo> mods) {
        instance = new ModList(mods);
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
