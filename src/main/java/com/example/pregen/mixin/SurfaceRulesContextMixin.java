/*
 * Hooks the surface rules context at construction and at every updateY. During terrain generation,
 * the constructor swaps the biome getter for the chunk's precomputed SurfaceBiomes when there are
 * any. It then builds one ReusableBiomeSupplier around the resulting getter and the context's
 * mutable position. Each updateY first moves that supplier to the new x, y, z and then returns it
 * in place of the Suppliers.memoize call. Without a supplier, memoize runs as before.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.ReusableBiomeSupplier;
import com.example.pregen.terrain.SurfaceBiomes;
import com.example.pregen.terrain.SurfaceRulePruning;
import com.example.pregen.terrain.TerrainGenerationContext;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets surface rule contexts use precomputed surface biomes and a reusable biome supplier. */
@Mixin(
    targets = "net.minecraft.world.level.levelgen.SurfaceRules$Context",
    priority = 1500)
public abstract class SurfaceRulesContextMixin implements SurfaceRulePruning.ContextBiomes {

  /**
   * Marked mutable so the constructor injection can reassign this final field.
   */
  @Shadow
  @Final
  @Mutable
  private Function<BlockPos, Holder<Biome>> biomeGetter;

  @Shadow @Final private ChunkAccess chunk;

  @Shadow @Final BlockPos.MutableBlockPos pos;

  /**
   * Null outside terrain generation or when ReusableBiomeSupplier is disabled; both updateY hooks
   * then fall through to the normal behaviour.
   */
  @Unique private ReusableBiomeSupplier pregen$biome;

  @Unique private SurfaceBiomes pregen$surfaceBiomes;

  /**
   * During terrain generation, swaps in the chunk's surface biomes when available and creates
   * the reusable biome supplier.
   */
  @Inject(method = "<init>", at = @At("RETURN"))
  private void pregen$createSupplier(CallbackInfo ci) {
    if (!TerrainGenerationContext.isActive()) {
      return;
    }
    SurfaceBiomes surface = SurfaceBiomes.forContext(chunk);
    if (surface != null) {
      pregen$surfaceBiomes = surface;
      // This assignment comes before the supplier is created below, so the supplier reads from the
      // surface biomes rather than the original getter.
      biomeGetter = surface;
    }
    if (ReusableBiomeSupplier.enabled) {
      // Built with the getter as it stands at this point, and with the context's pos field.
      pregen$biome = new ReusableBiomeSupplier(biomeGetter, pos);
    }
  }

  @Override
  public SurfaceBiomes pregen$getSurfaceBiomes() {
    return pregen$surfaceBiomes;
  }

  /** Points the reusable supplier at the new position before the rules are evaluated. */
  @Inject(method = "updateY", at = @At("HEAD"))
  private void pregen$moveSupplier(
      int stoneDepthAbove,
      int stoneDepthBelow,
      int waterHeight,
      int x,
      int y,
      int z,
      CallbackInfo ci) {
    if (pregen$biome != null) {
      // HEAD runs before updateY's memoize call, so the supplier already points at the new
      // position when the redirect hands it back.
      pregen$biome.reset(x, y, z);
    }
  }

  /** Reuses one supplier instead of memoizing a new one on every call. */
  @Redirect(
      method = "updateY",
      require = 0,
      at =
          @At(
              value = "INVOKE",
              remap = false,
              target = "Lcom/google/common/base/Suppliers;memoize(Lcom/google/common/base/Supplier;)Lcom/google/common/base/Supplier;"))
  private Supplier<Holder<Biome>> pregen$reuseSupplier(Supplier<Holder<Biome>> lazy) {
    // When the reusable supplier exists, the lazy supplier updateY built is ignored and no new
    // memoizing wrapper is created.
    return pregen$biome != null ? pregen$biome : Suppliers.memoize(lazy);
  }
}
