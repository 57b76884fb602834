/*
 * Skips ore placements that cannot reach any ground. Just before the ore feature reads a height
 * from the level, the region's ore heights are checked over the box the search would walk. If no
 * column there reaches the box's bottom, place returns false without searching. The injector is
 * optional (require = 0), so a target without that height read runs unchanged.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.OreHeights;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers an ore placement's ground search at once when no column of its box reaches the box's
 * bottom: the search then finds nothing and the ore is not placed.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.feature.OreFeature")
public abstract class OreFeatureMixin {

    /**
     * At the search's height read, after every random draw of the placement, so returning here
     * leaves the random where the full search would. The box is the one the search walks: size
     * blocks from its minimum corner, both ends included, with the bottom as the height to reach.
     */
    @Inject(
            method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/WorldGenLevel;getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"),
            cancellable = true,
            require = 0)
    private void pregen$noOreAbove(FeaturePlaceContext<OreConfiguration> context, CallbackInfoReturnable<Boolean> cir) {
        // Only FEATURES regions inside a grid have ore heights.
        if (!(context.level() instanceof OreHeights.Region region) || region.pregen$oreHeights() == null) {
            return;
        }
        // The vein size sets both how far the box reaches and how tall its margin is.
        int size = context.config().size;
        BlockPos origin = context.origin();
        // Example: size 9 gives a reach of 2 and a margin of 2, so the box spans 9 columns each way.
        int reach = Mth.ceil(size / 8.0F);
        // Worked for size 9: 9 / 16 * 2 + 1 = 2.125, halved to 1.0625, rounded up to 2.
        int margin = Mth.ceil((size / 16.0F * 2.0F + 1.0F) / 2.0F);
        // The box starts reach + margin west and north of the origin. It spans 2 * (reach +
        // margin) + 1 columns, since both ends count: 9 for size 9. Its bottom lies 2 + margin
        // below the origin.
        if (region.pregen$oreHeights().noneAtOrAbove(
                origin.getX() - reach - margin,
                origin.getZ() - reach - margin,
                2 * (reach + margin),
                origin.getY() - 2 - margin)) {
            // Setting the return value cancels place, so the call reports false, the same answer
            // as a search that finds no ground.
            cir.setReturnValue(false);
        }
    }
}
