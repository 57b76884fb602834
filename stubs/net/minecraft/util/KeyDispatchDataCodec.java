// Stand-in for Minecraft's KeyDispatchDataCodec: only what the mod calls (a type: density functions return theirs).
package net.minecraft.util;

import com.mojang.serialization.Codec;

/** The codec a density function encodes with. */
public record KeyDispatchDataCodec<A>(Codec<A> codec) {
}
