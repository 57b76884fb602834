/*
 * Calls a region file's private write directly, with a frame the caller has already built, for the
 * given chunk position.
 */
package com.example.pregen.mixin;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RegionFile.class)
public interface RegionFileInvoker {
    /** Writes one ready chunk frame (length, compression id, payload) into the file. */
    @Invoker("write")
    void pregen$write(ChunkPos pos, ByteBuffer frame) throws IOException;
}
