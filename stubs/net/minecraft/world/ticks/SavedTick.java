// Stand-in for Minecraft's SavedTick: only what the mod calls.
package net.minecraft.world.ticks;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** A tick as saved with a chunk: due {@code delay} ticks after the chunk is loaded. */
public record SavedTick<T>(T type, BlockPos pos, int delay, int priority) {
    /** Reads {@code {i: id, x, y, z, t: delay, p: priority}}; empty when the id is unknown. */
    public static <T> Optional<SavedTick<T>> loadTick(CompoundTag tag, Function<String, Optional<T>> byId) {
        if (!tag.contains("i", Tag.TAG_STRING)) {
            return Optional.empty();
        }
        BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
        return byId.apply(tag.getString("i")).map(type -> new SavedTick<>(type, pos, tag.getInt("t"), tag.getInt("p")));
    }

    public ScheduledTick<T> unpack(long gameTime, long subTickOrder) {
        return new ScheduledTick<>(type, pos, gameTime + delay, priority, subTickOrder);
    }
}
