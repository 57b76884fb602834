// Stand-in for Minecraft's FeaturePlaceContext: only what the mod calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;

/** Where a feature is being placed, and with what configuration. The stand-in places no features. */
public record FeaturePlaceContext<FC>(WorldGenLevel level, BlockPos origin, FC config) {
}
