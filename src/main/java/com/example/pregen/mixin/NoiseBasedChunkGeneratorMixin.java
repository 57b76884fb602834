package com.example.pregen.mixin;

import com.example.pregen.terrain.AquiferAirProof;

import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Tells the aquifer when the noise fill that uses it is over. */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NoiseBasedChunkGeneratorMixin {

    /** The fill's last call on its noise chunk; later users of the aquifer, such as carvers, get its full answers. */
    @Redirect(
            method = "doFill",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/NoiseChunk;stopInterpolation()V"))
    private void pregen$endFill(NoiseChunk noiseChunk) {
        noiseChunk.stopInterpolation();
        if (noiseChunk.aquifer() instanceof AquiferAirProof proof) {
            proof.pregen$endFill();
        }
    }
}
