// Stand-in for Minecraft's NbtOps: only what the mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** Codecs reading and writing NBT tags. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string
            ? DataResult.success(string.getAsString())
            : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        // Only a ListTag gives a stream here; Minecraft's also streams byte, int and long arrays
        // element by element.
        return input instanceof ListTag list
            ? DataResult.success(list.stream())
            : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public Tag createLongList(LongStream values) {
        return new LongArrayTag(values.toArray());
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        // A list of numbers fails here; Minecraft's falls back to reading it number by number.
        return input instanceof LongArrayTag array
            ? DataResult.success(LongStream.of(array.getAsLongArray()))
            : DataResult.error(() -> "Not a long array: " + input);
    }

    @Override
    public Tag createMap(Map<Tag, Tag> entries) {
        CompoundTag map = new CompoundTag();
        entries.forEach((key, value) -> map.put(((StringTag) key).getAsString(), value));
        return map;
    }

    @Override
    public DataResult<Tag> get(Tag input, String key) {
        Tag value = input instanceof CompoundTag map ? map.get(key) : null;
        return value != null
            ? DataResult.success(value)
            : DataResult.error(() -> "No key " + key + " in " + input);
    }
}
