// Stand-in for DataFixerUpper's JsonOps: only what the mod calls; Gson does the work.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.stream.LongStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Serialized values as Gson JSON elements. */
public final class JsonOps implements DynamicOps<JsonElement> {
    /**
     * The only instance, where DataFixerUpper also offers a COMPRESSED one.
     */
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        return input.isJsonPrimitive() && input.getAsJsonPrimitive().isString()
                ? DataResult.success(input.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        return input.isJsonArray()
                ? DataResult.success(StreamSupport.stream(input.getAsJsonArray().spliterator(), false))
                : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public JsonElement createLongList(LongStream values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public DataResult<LongStream> getLongStream(JsonElement input) {
        if (!input.isJsonArray()) {
            return DataResult.error(() -> "Not a list of numbers: " + input);
        }
        JsonArray array = input.getAsJsonArray();
        long[] values = new long[array.size()];
        for (int i = 0; i < values.length; i++) {
            JsonElement element = array.get(i);
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                return DataResult.error(() -> "Not a number: " + element);
            }
            values[i] = element.getAsLong();
        }
        return DataResult.success(LongStream.of(values));
    }

    @Override
    public JsonElement createMap(Map<JsonElement, JsonElement> entries) {
        JsonObject object = new JsonObject();
        entries.forEach((key, value) -> object.add(key.getAsString(), value));
        return object;
    }

    @Override
    public DataResult<JsonElement> get(JsonElement input, String key) {
        JsonElement value = input.isJsonObject() ? input.getAsJsonObject().get(key) : null;
        return value != null ? DataResult.success(value) : DataResult.error(() -> "No key " + key + " in " + input);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
