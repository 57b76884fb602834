/*
 * Describes the server access the API offers beyond runs. Through it a caller can locate folders,
 * compare two servers through ServerFacts and open or close separate worlds that generate like an
 * existing dimension. It can also read raw region-file chunk frames, write them under a WriteRule
 * and register commands. readChunks yields a StoredChunk whose frame can be stored again and whose
 * hash can become a ChunkWrite's baseHash. Under ABSENT_OR_UNCHANGED, such a write replaces the
 * stored chunk only while it still hashes the same, so a chunk changed in between is left alone.
 */
package io.github.pongsapat3791.ultrafastpregen.api;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * The running server's worlds: facts about them, separate worlds, stored chunks and commands.
 * Dimensions are named by id ({@code minecraft:overworld}); chunks are packed as Minecraft's
 * {@code ChunkPos.toLong()}. Calls that reach the server fail with an IllegalStateException
 * while none is running.
 */
public interface PregenWorlds {
    /**
     * Lets a caller test for a server instead of catching the IllegalStateException that the other
     * calls throw.
     */
    boolean serverRunning();

    /** The folder of the server's world save. */
    Path worldFolder();

    /** The folder the server runs in. */
    Path serverFolder();

    /** The ids of the loaded dimensions. */
    List<String> dimensions();

    /** The folder of a dimension's data inside the world folder. */
    Path dimensionFolder(String dimension);

    /** What the server's worlds are made of, to tell whether two servers generate the same terrain. */
    ServerFacts facts();

    /** The chunk data version of this Minecraft. */
    int dataVersion();

    /** How many chunks around an area its generation reads. */
    int neighborChunks();

    /** The folder {@link #openSeparateWorld} keeps world {@code id} in. */
    Path separateWorldFolder(String like, String id);

    /**
     * Opens a separate world {@code id} that generates like dimension {@code like}.
     *
     * @return the id
     */
    String openSeparateWorld(String like, String id);

    /** Saves and closes a separate world; nothing happens when it is not open. */
    void closeSeparateWorld(String id) throws IOException;

    /** The stored chunks among {@code chunks}, in request order; chunks never stored are left out. */
    List<StoredChunk> readChunks(String dimension, long[] chunks) throws IOException;

    /** The chunks among {@code chunks} the server holds in memory now. */
    long[] heldChunks(String dimension, long[] chunks);

    /** Writes chunk frames to the store by the rule; a dry run only tells what would be written. */
    WriteResult writeChunks(String dimension, Store store, List<ChunkWrite> chunks, WriteRule rule, boolean dryRun)
            throws IOException;

    /** Adds the command {@code /name [arguments]}; operators of level 2 may run it. */
    void addCommand(String name, CommandHandler handler);

    /** Runs an added command. */
    @FunctionalInterface
    interface CommandHandler {
        /** @return whether the command succeeded */
        boolean run(String arguments, CommandReply reply);
    }

    /** Answers the one who ran a command. */
    interface CommandReply {
        /** A message; {@code toOperators} also tells the other operators and the server log. */
        void tell(String message, boolean toOperators);

        /**
         * Reports a failure to the one who ran the command, where tell reports an ordinary
         * message.
         */
        void fail(String message);

        /**
         * Whether the runner holds the given operator level, for checks stricter than the level 2
         * that every added command needs.
         */
        boolean hasPermission(int level);

        /** The name of the one who ran the command. */
        String name();
    }

    /**
     * @param generatorHash SHA-256 of the dimension's generator settings
     * @param sampleHash    SHA-256 of heights and biomes sampled across the dimension
     */
    record DimensionFacts(String generatorHash, String sampleHash) {}

    /**
     * @param mods       loaded mods, id to version
     * @param dataPacks  the selected data packs
     * @param dimensions the server's own dimensions by id (separate worlds left out)
     */
    record ServerFacts(String minecraftVersion, int dataVersion, long seed, String loader,
                       Map<String, String> mods, List<String> dataPacks, Map<String, DimensionFacts> dimensions) {}

    /**
     * @param frame          the region-file frame: int length, byte compression, payload
     * @param hash           SHA-256 of the chunk's uncompressed NBT
     * @param fullyGenerated whether the chunk is fully generated
     */
    record StoredChunk(long chunk, ByteBuffer frame, byte[] hash, boolean fullyGenerated) {}

    /** Which region files of a dimension: its chunks or its entities. */
    enum Store { CHUNKS, ENTITIES }

    /**
     * @param frame          the region-file frame to store, as {@link StoredChunk#frame()}
     * @param fullyGenerated whether the chunk in the frame is fully generated
     * @param baseHash       for {@link WriteRule#ABSENT_OR_UNCHANGED}: the hash of the stored chunk
     *                       the write was made from; null replaces nothing
     */
    record ChunkWrite(long chunk, ByteBuffer frame, boolean fullyGenerated, byte[] baseHash) {}

    /** When a chunk that is already stored may be replaced; an absent chunk is always written. */
    enum WriteRule {
        /** Never. */
        ABSENT,
        /** When the write is fully generated and the stored chunk is not. */
        ABSENT_OR_PART_GENERATED,
        /** When the stored chunk still hashes to the write's base hash. */
        ABSENT_OR_UNCHANGED
    }

    /**
     * @param written  the chunks written (or, in a dry run, that would be)
     * @param upgrades how many of them replaced a stored chunk
     * @param skipped  chunks left as stored
     */
    record WriteResult(long[] written, int upgrades, int skipped) {}
}
