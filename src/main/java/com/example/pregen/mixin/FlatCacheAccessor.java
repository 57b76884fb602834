package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Marks the noise chunk's flat caches, so a density function can be recognised as one without naming
 * the private class.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$FlatCache")
public interface FlatCacheAccessor {
}
