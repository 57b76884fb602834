package com.example.pregen.mixin;

import com.example.pregen.terrain.BlockBits;
import com.example.pregen.terrain.PaletteGrowth;

import java.util.Arrays;

import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.util.ZeroBitStorage;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.SingleValuePalette;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Exposes the storage and palette of paletted container data, and skips copying a
 * single-value palette into a fresh bit storage when the result is all zeros.
 */
@Mixin(targets = "net.minecraft.world.level.chunk.PalettedContainer$Data")
public abstract class PalettedDataMixin<T> implements BlockBits.Data {

    @Shadow @Final private BitStorage storage;

    @Shadow @Final private Palette<T> palette;

    @Override
    public BitStorage pregen$storage() {
        return storage;
    }

    @Override
    public Palette<?> pregen$palette() {
        return palette;
    }

    /**
     * require = 0 keeps the mixin applying when no matching copyFrom exists. Running at HEAD lets
     * the whole copy be cancelled.
     */
    @Inject(method = "copyFrom", require = 0, at = @At("HEAD"), cancellable = true)
    private void pregen$copyOneValue(Palette<T> oldPalette, BitStorage oldStorage, CallbackInfo ci) {
        if (!PaletteGrowth.enabled) {
            return;
        }
        // Copying one value over one value never changes a bit. The full copy works out
        // the same thing, more slowly.
        if (oldStorage.getClass() == ZeroBitStorage.class
                && oldPalette.getClass() == SingleValuePalette.class
                && storage.getClass() == SimpleBitStorage.class
                && oldStorage.getSize() == storage.getSize()
                && com.example.pregen.WorldgenCompat.paletteGrowthAllowed()) {
            // Only when the new palette maps the single value to id 0 is every entry 0;
            // otherwise the normal copy runs.
            if (palette.idFor(oldPalette.valueFor(0)) != 0) {
                return;
            }
            // Every entry now reads as id 0, which the check above confirmed is the single old
            // value in the new palette.
            Arrays.fill(storage.getRaw(), 0L);
            // Counts only the copies that were skipped. Declined cases return earlier.
            PaletteGrowth.CLEARED.increment();
            // Cancelling skips the vanilla copy entirely, so nothing else is written to storage.
            ci.cancel();
        }
    }

}
