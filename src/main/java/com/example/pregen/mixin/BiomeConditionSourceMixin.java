/*
 * Lets surface-rule pruning ask whether a biome holder passes this condition's biome-key
 * predicate.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.SurfaceRulePruning;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$BiomeConditionSource")
public abstract class BiomeConditionSourceMixin implements SurfaceRulePruning.BiomeTest {
    @Shadow @Final private Predicate<ResourceKey<Biome>> biomeNameTest;

    @Override
    public boolean pregen$matches(Holder<Biome> biome) {
        // Holder.is with a predicate tests the holder's resource key. A holder without a key does
        // not match.
        return biome.is(this.biomeNameTest);
    }
}
