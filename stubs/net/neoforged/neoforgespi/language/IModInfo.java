// Stand-in for NeoForge's IModInfo: only what the mod reads of each loaded mod.
package net.neoforged.neoforgespi.language;

import java.util.Map;

public interface IModInfo {
    String getModId();

    /** NeoForge gives a version object; the stand-in's is the version text itself. */
    Object getVersion();

    Map<String, Object> getModProperties();
}
