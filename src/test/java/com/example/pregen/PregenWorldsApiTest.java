/*
 * Exercises the PregenWorlds part of the public API from the side of a second mod, against one
 * server started once for the whole class. launch starts that server with CommandMod in its mod
 * list and pre-generates a square around the origin. The ordered tests then read and write those
 * chunks, query held chunks, open a copied world and call the added command, and the last one
 * stops the server and starts another with a different seed. The tests share the static server,
 * api and worlds fields and depend on their order: later tests read chunks written by earlier
 * ones, and the last test replaces the server that close shuts down.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.pongsapat3791.ultrafastpregen.api.PregenApi;
import io.github.pongsapat3791.ultrafastpregen.api.PregenRequest;
import io.github.pongsapat3791.ultrafastpregen.api.PregenStatus;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.ChunkWrite;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.Store;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.StoredChunk;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.WriteResult;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds.WriteRule;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** PregenWorlds as another mod gets it, on the stand-in server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PregenWorldsApiTest {
    /**
     * Compared against facts.seed(); the last test starts its second server at SEED + 1 and
     * expects that seed back.
     */
    private static final long SEED = 1234L;
    private static final String OVERWORLD = "minecraft:overworld";
    @TempDir
    static Path dir;
    private static StandInServer server;
    private static PregenApi api;
    private static PregenWorlds worlds;

    /** Another mod: adds its command while the loader constructs it, before the server builds its command tree. */
    public static final class CommandMod {
        public CommandMod() {
            // Registers "echo" from the constructor through the public API.
            // anAddedCommandRunsItsHandlerWithItsArguments expects one of two replies: the
            // argument text with the source name and whether it holds level 4, or only the failure
            // text when the argument is "fail".
            UltraFastPregenApi.get().orElseThrow().worlds().addCommand("echo", (arguments, reply) -> {
                if (arguments.equals("fail")) {
                    reply.fail("echo failed");
                    return false;
                }
                reply.tell("echo '" + arguments + "' from " + reply.name() + ", level 4: " + reply.hasPermission(4), false);
                return true;
            });
        }
    }

    @BeforeAll
    static void launch() throws Exception {
        // Passing CommandMod's class lets the server construct it as a mod, and that construction
        // is when it adds its command.
        server = StandInServer.start(dir.resolve("world"), SEED,
                new StandInServer.ModEntry("commandmod", "0.3", Map.of(), CommandMod.class));
        api = UltraFastPregenApi.get().orElseThrow();
        worlds = api.worlds();
        // The run whose chunks the tests read.
        run(OVERWORLD);
    }

    @AfterAll
    static void close() {
        server.close();
    }

    /** Runs a square of radius 48 around 0, 0 through the API and waits for its end. */
    private static void run(String dimension) throws InterruptedException {
        // Square of radius 48 around block 0, 0; later reads find chunks 2, -3 and -3, 2 stored
        // and -4, 0 not.
        assertTrue(api.start(PregenRequest.square(dimension, 0, 0, 48)).started());
        // Polls every 20 ms for at most 60 seconds (60_000_000_000 ns). If the deadline passes
        // first, the status check below fails instead of the loop hanging.
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (api.isRunning() && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        // The run must have ended as COMPLETED, not merely stopped running.
        assertEquals(PregenStatus.State.COMPLETED, api.status().orElseThrow().state());
    }

    private static long chunk(int x, int z) {
        return ChunkPos.asLong(x, z);
    }

    /**
     * Asserts exactly one result, so callers get the stored chunk or a test failure, never an
     * empty list.
     */
    private static StoredChunk read(String dimension, long chunk) throws IOException {
        List<StoredChunk> stored = worlds.readChunks(dimension, new long[] {chunk});
        assertEquals(1, stored.size(), "stored: " + new ChunkPos(chunk));
        return stored.get(0);
    }

    /**
     * Parses a frame laid out like a region file chunk: a 4-byte length that counts the
     * compression byte plus the payload, then the compression id byte, then the payload. For a
     * length of 1000 the payload is 999 bytes. It works on a duplicate, so the caller's buffer
     * position stays put and the same frame can be decoded or written again.
     */
    private static CompoundTag decode(ByteBuffer frame) throws IOException {
        ByteBuffer copy = frame.duplicate();
        byte[] payload = new byte[copy.getInt() - 1];
        RegionFileVersion version = RegionFileVersion.fromId(copy.get());
        copy.get(payload);
        try (DataInputStream in = new DataInputStream(version.wrap(new ByteArrayInputStream(payload)))) {
            return NbtIo.read(in);
        }
    }

    /**
     * Hashes the uncompressed NBT bytes of the tag. The tests check that StoredChunk.hash() equals
     * this digest, and partHash built with it serves as a base hash for ABSENT_OR_UNCHANGED.
     */
    private static byte[] sha256(CompoundTag tag) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            NbtIo.write(tag, out);
        }
        return MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray());
    }

    /**
     * written is compared element by element, so the API must report written chunks in request
     * order.
     */
    private static void assertResult(long[] written, int upgrades, int skipped, WriteResult result) {
        assertArrayEquals(written, result.written());
        assertEquals(upgrades, result.upgrades(), "upgrades");
        assertEquals(skipped, result.skipped(), "skipped");
    }

    @Test
    @Order(1)
    void serverFacts() {
        assertTrue(worlds.serverRunning());
        Path world = dir.resolve("world").toAbsolutePath().normalize();
        assertEquals(world, worlds.worldFolder());
        assertEquals(dir.toAbsolutePath().normalize(), worlds.serverFolder());
        // On this server dimensions lists only the overworld and the nether, in that order.
        assertEquals(List.of(OVERWORLD, "minecraft:the_nether"), worlds.dimensions());
        assertEquals(world, worlds.dimensionFolder(OVERWORLD));
        // The nether's folder is the DIM-1 subfolder, while the overworld uses the world folder
        // itself.
        assertEquals(world.resolve("DIM-1"), worlds.dimensionFolder("minecraft:the_nether"));
        PregenWorlds.ServerFacts facts = worlds.facts();
        // Two calls give equal facts. aSeparateWorldGeneratesLikeTheOneItCopies relies on this to
        // show that opening a world leaves the facts unchanged.
        assertEquals(facts, worlds.facts());
        assertEquals(SEED, facts.seed());
        assertEquals(worlds.dataVersion(), facts.dataVersion());
        // The mod list maps mod id to version, so the ModEntry given at launch shows up as
        // commandmod 0.3.
        assertEquals("0.3", facts.mods().get("commandmod"));
        assertEquals(List.of(OVERWORLD, "minecraft:the_nether"), List.copyOf(facts.dimensions().keySet()));
    }

    /** readChunks returns what the run wrote, in request order, leaving out chunks never stored. */
    @Test
    @Order(2)
    void readChunksReturnsWhatTheRunWrote() throws Exception {
        // Chunk -4, 0 lies outside the run, so two results come back in request order with the
        // missing one left out.
        List<StoredChunk> stored = worlds.readChunks(OVERWORLD, new long[] {chunk(2, -3), chunk(-4, 0), chunk(-3, 2)});
        assertEquals(2, stored.size());
        assertEquals(chunk(2, -3), stored.get(0).chunk());
        assertEquals(chunk(-3, 2), stored.get(1).chunk());
        for (StoredChunk one : stored) {
            CompoundTag tag = decode(one.frame());
            assertTrue(one.fullyGenerated());
            assertEquals("minecraft:full", tag.getString("Status"));
            assertEquals(worlds.dataVersion(), tag.getInt("DataVersion"));
            // Checking xPos against the requested position shows the frame belongs to that chunk
            // and not just to some stored chunk.
            assertEquals(new ChunkPos(one.chunk()).x, tag.getInt("xPos"));
            assertArrayEquals(sha256(tag), one.hash());
        }
    }

    /** Each rule, each followed by its dry run's twin, on the chunks store; chunks 10..12, 0 lie outside the run. */
    @Test
    @Order(3)
    void writeChunksFollowsEachRuleAndTheDryRunTellsTheSame() throws Exception {
        // Chunk 0, 0 was fully generated by the run. Setting its Status to noise and re-encoding
        // gives a part-generated frame that is otherwise the same.
        StoredChunk full = read(OVERWORLD, chunk(0, 0));
        CompoundTag partTag = decode(full.frame());
        partTag.putString("Status", "minecraft:noise");
        ByteBuffer part = WorldChunkIO.encode(partTag);
        byte[] partHash = sha256(partTag);
        long a = chunk(10, 0);
        long b = chunk(11, 0);
        long c = chunk(12, 0);

        // ABSENT: only absent chunks are written.
        List<ChunkWrite> absent = List.of(new ChunkWrite(a, part, false, null), new ChunkWrite(b, part, false, null),
                new ChunkWrite(c, part, false, null), new ChunkWrite(chunk(0, 0), part, false, null));
        // Traced: a, b and c are absent, so they are written; 0, 0 is stored, so it is the one
        // skip, and there are no upgrades. The dry run must report exactly what the real write
        // reports next.
        assertResult(new long[] {a, b, c}, 0, 1, worlds.writeChunks(OVERWORLD, Store.CHUNKS, absent, WriteRule.ABSENT, true));
        assertEquals(List.of(), worlds.readChunks(OVERWORLD, new long[] {a, b, c}), "a dry run writes nothing");
        assertResult(new long[] {a, b, c}, 0, 1, worlds.writeChunks(OVERWORLD, Store.CHUNKS, absent, WriteRule.ABSENT, false));
        assertFalse(read(OVERWORLD, a).fullyGenerated());
        // The skipped write left the run's chunk 0, 0 unchanged, as its hash shows.
        assertArrayEquals(full.hash(), read(OVERWORLD, chunk(0, 0)).hash());

        // ABSENT_OR_PART_GENERATED: a fully generated write replaces a part-generated chunk only.
        List<ChunkWrite> upgrade = List.of(new ChunkWrite(a, full.frame(), true, null),
                new ChunkWrite(b, part, false, null), new ChunkWrite(chunk(0, 0), full.frame(), true, null));
        // The dry run goes first so both passes see the same stored state; after the real write it
        // would report a different result.
        for (boolean dryRun : new boolean[] {true, false}) {
            // Traced: a holds the part frame and gets a full one, so it is written as the one
            // upgrade. b's write is itself part-generated and 0, 0 is already full, so both are
            // skipped.
            assertResult(new long[] {a}, 1, 2,
                    worlds.writeChunks(OVERWORLD, Store.CHUNKS, upgrade, WriteRule.ABSENT_OR_PART_GENERATED, dryRun));
        }
        assertTrue(read(OVERWORLD, a).fullyGenerated());
        assertArrayEquals(full.hash(), read(OVERWORLD, a).hash());

        // ABSENT_OR_UNCHANGED: replaced only where the stored chunk still hashes to the base hash.
        List<ChunkWrite> unchanged = List.of(new ChunkWrite(b, full.frame(), true, partHash),
                new ChunkWrite(c, full.frame(), true, full.hash()), new ChunkWrite(chunk(0, 0), part, false, null));
        for (boolean dryRun : new boolean[] {true, false}) {
            assertResult(new long[] {b}, 1, 2,
                    worlds.writeChunks(OVERWORLD, Store.CHUNKS, unchanged, WriteRule.ABSENT_OR_UNCHANGED, dryRun));
        }
        assertArrayEquals(full.hash(), read(OVERWORLD, b).hash());
        // c keeps the part frame from the ABSENT step because its base hash did not match.
        assertArrayEquals(partHash, read(OVERWORLD, c).hash());
    }

    /** The entities store is its own region files: a write there leaves the chunks store alone. */
    @Test
    @Order(4)
    void writeChunksToTheEntitiesStore() throws Exception {
        // The same chunk frame is written to the entities store; only where it lands is checked,
        // not its contents.
        ByteBuffer frame = read(OVERWORLD, chunk(0, 0)).frame();
        long a = chunk(20, 0);
        long b = chunk(21, 0);
        // Chunks 20, 0 and 21, 0 fall in region file 0, 0 (32 chunks per side) and lie outside the
        // run.
        assertResult(new long[] {a}, 0, 0, worlds.writeChunks(OVERWORLD, Store.ENTITIES,
                List.of(new ChunkWrite(a, frame, true, null)), WriteRule.ABSENT, false));
        // A region file starts with an 8192-byte header of two 4096-byte tables, so a larger file
        // holds at least one chunk's data.
        assertTrue(Files.size(worlds.dimensionFolder(OVERWORLD).resolve("entities/r.0.0.mca")) > 8192);
        List<ChunkWrite> again = List.of(new ChunkWrite(a, frame, true, null), new ChunkWrite(b, frame, true, null));
        // ABSENT checks the entities store itself: a is there from the write above and is skipped,
        // while b is not and would be written.
        assertResult(new long[] {b}, 0, 1, worlds.writeChunks(OVERWORLD, Store.ENTITIES, again, WriteRule.ABSENT, true));
        // readChunks reads the chunks store, where neither position was ever written.
        assertEquals(List.of(), worlds.readChunks(OVERWORLD, new long[] {a, b}), "nothing in the chunks store");
    }

    @Test
    @Order(5)
    void heldChunksListsTheChunksTheServerHolds() {
        // Loading chunk 40, 40 to FULL makes the server hold it. 41, 40 is only asked about and
        // never loaded, so only 40, 40 comes back.
        server.server().overworld().getChunkSource().getChunk(40, 40, ChunkStatus.FULL, true);
        assertArrayEquals(new long[] {chunk(40, 40)}, worlds.heldChunks(OVERWORLD, new long[] {chunk(41, 40), chunk(40, 40)}));
    }

    /** A separate world generates like the world it copies, and stays out of the server's facts. */
    @Test
    @Order(6)
    void aSeparateWorldGeneratesLikeTheOneItCopies() throws Exception {
        String id = "pregentest:copy";
        // The id pregentest:copy maps to dimensions/pregentest/copy under the world folder.
        Path folder = worlds.worldFolder().resolve("dimensions/pregentest/copy");
        assertEquals(folder, worlds.separateWorldFolder(OVERWORLD, id));
        PregenWorlds.ServerFacts facts = worlds.facts();
        assertEquals(id, worlds.openSeparateWorld(OVERWORLD, id));
        assertTrue(worlds.dimensions().contains(id));
        // The opened world appears in dimensions() but leaves the facts equal to those taken
        // before it was opened.
        assertEquals(facts, worlds.facts());
        // Opening an id that is already open throws, and so does an id that names an existing
        // dimension.
        assertThrows(IllegalStateException.class, () -> worlds.openSeparateWorld(OVERWORLD, id));
        assertThrows(IllegalStateException.class, () -> worlds.openSeparateWorld(OVERWORLD, OVERWORLD));

        // Runs the same radius-48 square in the copy, so both worlds hold the same chunks to
        // compare.
        run(id);
        for (long chunk : new long[] {chunk(0, 0), chunk(-3, 2)}) {
            // The same chunk but for the game time it was saved at.
            CompoundTag original = decode(read(OVERWORLD, chunk).frame());
            CompoundTag copy = decode(read(id, chunk).frame());
            original.remove("LastUpdate");
            copy.remove("LastUpdate");
            // LastUpdate records the game time of the save, so it is dropped from both; everything
            // else must match for the copy to count as generated like the overworld.
            assertEquals(original, copy, new ChunkPos(chunk).toString());
        }
        worlds.closeSeparateWorld(id);
        assertFalse(worlds.dimensions().contains(id));
        // The copy's chunks stay on disk after closing, and a size above the 8192-byte header
        // shows data was written.
        assertTrue(Files.size(folder.resolve("region/r.0.0.mca")) > 8192);
        // Closing an already closed world returns without throwing.
        worlds.closeSeparateWorld(id);
    }

    @Test
    @Order(7)
    void anAddedCommandRunsItsHandlerWithItsArguments() {
        // The text after the command name becomes the arguments, here "two words". The console
        // source is named Server and holds level 4.
        assertEquals(List.of("echo 'two words' from Server, level 4: true"), server.run("/echo two words"));
        // The leading slash is optional, and with no arguments the handler gets an empty string.
        assertEquals(List.of("echo '' from Server, level 4: true"), server.run("echo"));
        // For "fail" the only reply is the failure text.
        assertEquals(List.of("echo failed"), server.run("/echo fail"));
    }

    /** Last: the server stops, and another world of another seed starts. */
    @Test
    @Order(8)
    void factsDifferForAnotherSeedAndCallsFailWithNoServer() throws Exception {
        // Taken from the seed-1234 world before the stop, to compare with the new server's facts.
        PregenWorlds.ServerFacts facts = worlds.facts();
        server.stop();
        assertFalse(worlds.serverRunning());
        // With no server running, world calls throw IllegalStateException.
        assertThrows(IllegalStateException.class, worlds::worldFolder);
        // Reassigning server makes close shut down this new server.
        server = StandInServer.start(dir.resolve("other"), SEED + 1);
        PregenWorlds.ServerFacts other = worlds.facts();
        assertEquals(SEED + 1, other.seed());
        for (String dimension : facts.dimensions().keySet()) {
            // Across the two seeds each dimension's generatorHash stays equal while its sampleHash
            // differs.
            assertEquals(facts.dimensions().get(dimension).generatorHash(), other.dimensions().get(dimension).generatorHash());
            assertNotEquals(facts.dimensions().get(dimension).sampleHash(), other.dimensions().get(dimension).sampleHash());
        }
    }
}
