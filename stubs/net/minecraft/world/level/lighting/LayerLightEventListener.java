// Stand-in for Minecraft's LayerLightEventListener: only what the mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

/** One light layer of an engine. */
public interface LayerLightEventListener {
    /** The section's light, or null where the engine holds none. */
    DataLayer getDataLayerData(SectionPos section);
}
