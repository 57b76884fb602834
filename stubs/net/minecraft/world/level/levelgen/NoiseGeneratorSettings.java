// Stand-in for Minecraft's NoiseGeneratorSettings: only what the mod and the stand-ins call.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

/** What a noise generator fills with: its height range, ground block, sea fluid and sea level. */
public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
                                     int seaLevel) {

    /** The stand-in's terrain has no ore veins. */
    public boolean oreVeinsEnabled() {
        // Always false here; Minecraft's returns the settings' own ore-veins flag, which is true
        // for the overworld.
        return false;
    }
}
