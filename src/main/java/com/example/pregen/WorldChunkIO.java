package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;
import com.example.pregen.mixin.ChunkStorageAccessor;
import com.example.pregen.mixin.IOWorkerAccessor;
import com.example.pregen.mixin.PendingStoreAccessor;
import com.example.pregen.mixin.RegionFileInvoker;
import com.example.pregen.mixin.RegionFileStorageAccessor;
import com.mojang.datafixers.util.Either;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

/** Chunk IO that runs on the world's storage thread. */
final class WorldChunkIO {
    /**
     * The default number of chunks written per storage-thread task.
     */
    static final int WRITE_BATCH = 64;
    /**
     * The upper limit on region files held open in the storage's cache while writing.
     */
    private static final int MAX_OPEN_REGIONS = 256;

    /** A chunk frame ready to store. */
    record EncodedChunk(ChunkPos pos, ByteBuffer frame) {}

    /** Progress of one write operation, readable while it runs. */
    static final class WriteResult {
        final int total;
        final int regions;
        /**
         * These are written on the storage thread and polled from other threads, hence volatile.
         */
        volatile int written;
        volatile int skippedExisting;
        volatile int regionsDone;
        volatile long ioNanos;

        WriteResult(int total, int regions) {
            this.total = total;
            this.regions = regions;
        }

        /**
         * The two fields are read separately, so while a write runs the sum may mix values from
         * different moments.
         */
        int processed() {
            return written + skippedExisting;
        }
    }

    /** Where chunks are stored: game storage thread or C2ME, behind one type. */
    interface StorageThread {
        <T> CompletableFuture<T> submit(Supplier<Either<T, Exception>> task);
        RegionFileStorageAccessor storage();

        /** A chunk still waiting in the save queue, so writes can replace it in place. */
        QueuedSave queued(ChunkPos pos);

        /** The game's own storage thread when the worker has a region storage, C2ME's otherwise. */
        static StorageThread of(IOWorker worker) {
            var vanilla = (IOWorkerAccessor) (Object) worker;
            // A worker without a vanilla region storage is handed to the C2ME path.
            return vanilla.pregen$getStorage() != null ? new VanillaStorage(vanilla) : C2meStorage.of(worker);
        }
    }

    /** A chunk still waiting in the save queue, and the only handle on it. */
    interface QueuedSave {
        /** Finished, and so not worth replacing. */
        boolean isFullyGenerated();

        /** Replace the queued data outright with what we write. */
        void replaceWith(CompoundTag data);
    }

    /** Vanilla IO worker: tasks run on the game's own storage thread. */
    private record VanillaStorage(IOWorkerAccessor worker) implements StorageThread {
        @Override
        public <T> CompletableFuture<T> submit(Supplier<Either<T, Exception>> task) {
            CompletableFuture<T> result = new CompletableFuture<>();
            // The worker is always told the task succeeded. The real outcome, including any thrown
            // Throwable, goes only into result, so a failing task never reaches the storage thread
            // itself.
            worker.pregen$submitTask(() -> {
                try {
                    task.get().ifLeft(result::complete).ifRight(result::completeExceptionally);
                } catch (Throwable t) {
                    result.completeExceptionally(t);
                }
                return Either.left(Boolean.TRUE);
            });
            return result;
        }

        @Override
        public RegionFileStorageAccessor storage() {
            return (RegionFileStorageAccessor) worker.pregen$getStorage();
        }

        @Override
        public QueuedSave queued(ChunkPos pos) {
            // The worker's pending-write map is keyed by chunk position. A null entry means
            // nothing is queued for that chunk.
            PendingStoreAccessor store = (PendingStoreAccessor) worker.pregen$getPendingWrites().get(pos);
            if (store == null) return null;
            return new QueuedSave() {
                @Override
                public boolean isFullyGenerated() {
                    return WorldChunkIO.isFullyGenerated(store.pregen$getData());
                }
                @Override
                public void replaceWith(CompoundTag data) {
                    store.pregen$setData(data);
                }
            };
        }
    }

    private final IOWorker worker;
    private final StorageThread thread;
    private final int writeBatch;

    /** One open handle per region, reused across write batches. Touched only from the storage thread. */
    private final Map<Long, RegionFile> fastHandles = new HashMap<>();

    WorldChunkIO(IOWorker worker) {
        this(worker, WRITE_BATCH);
    }

    /** Writes {@code writeBatch} chunks per storage-thread task. */
    WorldChunkIO(IOWorker worker, int writeBatch) {
        this(worker, StorageThread.of(worker), writeBatch);
    }

    WorldChunkIO(IOWorker worker, StorageThread thread, int writeBatch) {
        this.worker = worker;
        this.thread = thread;
        this.writeBatch = writeBatch;
    }

    static WorldChunkIO forLevel(ServerLevel level) {
        return new WorldChunkIO(((ChunkStorageAccessor) level.getChunkSource().chunkMap).pregen$getWorker());
    }

    /** Positions the running server currently holds. */
    static CompletableFuture<LongSet> findHeldByServer(ServerLevel level, LongCollection positions) {
        // The chunk map is read on the server thread, where it is updated.
        return level.getServer().submit(() -> {
            var chunkMap = (ChunkMapAccessor) level.getChunkSource().chunkMap;
            LongSet held = new LongOpenHashSet();
            for (long pos : positions) {
                // updating, visible, or scheduled to unload: all still held by the server
                if (chunkMap.pregen$getUpdatingChunk(pos) != null
                        || chunkMap.pregen$getVisibleChunk(pos) != null
                        || chunkMap.pregen$getPendingUnloads().containsKey(pos)) {
                    held.add(pos);
                }
            }
            return held;
        });
    }

    /** Stored chunks per region, packed into bitsets. */
    record StoredChunks(Map<Long, long[]> full, Map<Long, long[]> present, Map<Long, long[]> featured) {
        /**
         * This shared empty result has immutable maps.
         */
        static final StoredChunks NONE = new StoredChunks(Map.of(), Map.of(), Map.of());
    }

    private interface ChunkStream {
        DataInputStream open() throws IOException;
    }

    /** One storage-thread visit per region. Result maps are region key → 16-long bitset
     *  (bit = x*32 + z in region-local coordinates). */
    CompletableFuture<StoredChunks> findStoredInRegions(LongCollection regionKeys) {
        return findStoredInRegions(regionKeys, null);
    }

    /** {@code completeFrom}: a chunk whose status has reached it (or is full) counts as finished. */
    CompletableFuture<StoredChunks> findStoredInRegions(LongCollection regionKeys, ChunkStatus completeFrom) {
        Map<Long, long[]> full = new HashMap<>();
        Map<Long, long[]> present = new HashMap<>();
        Map<Long, long[]> featured = new HashMap<>();
        CompletableFuture<Void> all = CompletableFuture.completedFuture(null);
        for (long regionKey : regionKeys) {
            // Regions are visited one after another, never at once, so the plain HashMaps are
            // filled by one task at a time. A failing region fails the whole result, and the
            // regions after it are never read.
            all = all.thenCompose(ignored -> thread.submit(() -> {
                try {
                    long[][] stored = collectStoredInRegion(regionKey, completeFrom);
                    if (stored != null) { full.put(regionKey, stored[0]); present.put(regionKey, stored[1]); featured.put(regionKey, stored[2]); }
                    return Either.left(null);
                } catch (IOException | RuntimeException e) {
                    return Either.right(e);
                }
            }));
        }
        return all.thenApply(ignored -> new StoredChunks(full, present, featured));
    }

    /** Raw NBT of one saved chunk. */
    CompletableFuture<Optional<CompoundTag>> load(long chunk) {
        return worker.loadAsync(new ChunkPos(chunk));
    }

    /** {full, present, featured} bitsets; {@code null} when the region holds nothing. */
    private long[][] collectStoredInRegion(long regionKey, ChunkStatus completeFrom) throws IOException {
        var storage = thread.storage();
        int regionX = ChunkPos.getX(regionKey);
        int regionZ = ChunkPos.getZ(regionKey);
        // A region we never wrote has no file; probing through the storage cache would create it.
        boolean onDisk = Files.exists(storage.pregen$getFolder().resolve("r." + regionX + "." + regionZ + ".mca"));
        // Shifting the region coordinate left by 5 gives that region's first chunk, and any chunk
        // inside a region picks that region's file.
        RegionFile file = onDisk ? storage.pregen$getRegionFile(new ChunkPos(regionX << 5, regionZ << 5)) : null;
        long[] full = new long[16];
        long[] present = new long[16];
        long[] featured = new long[16];
        boolean any = false;
        for (int ox = 0; ox < 32; ox++) {
            for (int oz = 0; oz < 32; oz++) {
                ChunkPos pos = new ChunkPos((regionX << 5) + ox, (regionZ << 5) + oz);
                // Chunks still waiting in the save queue have nothing in the file yet.
                QueuedSave queued = thread.queued(pos);
                // A queued chunk counts as present even though the file has no data for it yet.
                boolean stored = queued != null || (file != null && file.hasChunk(pos));
                if (!stored) continue;
                // Example: ox = 3, oz = 5 gives bit 101, held in word 1 (101 >>> 6) as bit 37,
                // because a long shift uses only the low 6 bits.
                int bit = ox * 32 + oz;
                present[bit >>> 6] |= 1L << bit;
                any = true;

                boolean fullChunk;
                boolean featuresDone;
                if (queued != null) {
                    fullChunk = queued.isFullyGenerated();
                    featuresDone = fullChunk;
                    // With completeFrom set, a queued chunk always counts as finished, whatever
                    // its status.
                    if (completeFrom != null) fullChunk = true;
                } else {
                    String status = statusOf(file, pos);
                    // No status, or a full one, counts as generated.
                    boolean flatSave = status == null || isFullStatus(status);
                    ChunkStatus reached = flatSave ? null : ChunkStatus.byName(status);
                    // reached is only used when flatSave is false, so it is never dereferenced as
                    // null.
                    fullChunk = flatSave || (completeFrom != null && reached.isOrAfter(completeFrom));
                    featuresDone = flatSave || reached.isOrAfter(ChunkStatus.FEATURES);
                }
                if (fullChunk) full[bit >>> 6] |= 1L << bit;
                if (featuresDone) featured[bit >>> 6] |= 1L << bit;
            }
        }
        return any ? new long[][]{full, present, featured} : null;
    }

    private static boolean featuresPlaced(String status) {
        // A missing status means features are not placed, so such a chunk is not kept for that
        // reason alone.
        return status != null && ChunkStatus.byName(status).isOrAfter(ChunkStatus.FEATURES);
    }

    static boolean isFullyGenerated(CompoundTag data) {
        // A null tag is not generated. This differs from the stream check, where missing data
        // counts as generated.
        if (data == null) return false;
        if (data.contains("Status", Tag.TAG_STRING)) return isFullStatus(data.getString("Status"));
        CompoundTag level = data.getCompound("Level");
        // A tag with no Status at the root or under Level counts as fully generated.
        return !level.contains("Status", Tag.TAG_STRING) || isFullStatus(level.getString("Status"));
    }

    static boolean isFullyGenerated(RegionFile file, ChunkPos pos) {
        return isFullyGenerated(() -> file.getChunkDataInputStream(pos));
    }

    /** The chunk's saved status, read as a raw string; null when missing or unreadable. */
    private static String statusOf(RegionFile file, ChunkPos pos) {
        try (var in = file.getChunkDataInputStream(pos)) {
            if (in == null) return null;
            return readStatus(in);
        } catch (IOException | RuntimeException e) {
            return null; // unreadable: report nothing, as for any other unread chunk
        }
    }

    /** For chunk NBT already in memory. */
    static boolean isFullyGenerated(byte[] nbt) {
        return isFullyGenerated(() -> new DataInputStream(new ByteArrayInputStream(nbt)));
    }

    /**
     * Whether a stored chunk counts as generated, judged without deserialising it: only the tags
     * up to the status are walked. Missing or unreadable counts as generated: the caller skips such
     * chunks rather than risk regenerating real work.
     */
    private static boolean isFullyGenerated(ChunkStream source) {
        try (DataInputStream in = source.open()) {
            // No stream means nothing stored, which the caller also treats as generated.
            if (in == null) return true;
            String status = readStatus(in);
            return status == null || isFullStatus(status);
        } catch (IOException | RuntimeException e) {
            return true; // unreadable: skip rather than overwrite
        }
    }

    /**
     * The chunk root's Status string, walked without deserialising. Modern chunks keep the status
     * at the root; older ones nest it under a "Level" compound. Null when neither has one.
     */
    private static String readStatus(java.io.DataInput in) throws IOException {
        // A root that is not a compound yields no status, which callers treat as generated.
        if (in.readByte() != Tag.TAG_COMPOUND) return null;
        in.readUTF(); // the root's own name
        return compoundStatus(in, true, 1);
    }

    /** One NBT compound, positioned just after its header. {@code root} turns on the Level dive;
     * {@code depth} bounds recursion. */
    private static String compoundStatus(java.io.DataInput in, boolean root, int depth) throws IOException {
        String status = null;
        String level = null;
        for (byte type = in.readByte(); type != Tag.TAG_END; type = in.readByte()) {
            String entry = in.readUTF();
            if (type == Tag.TAG_STRING && entry.equals("Status")) {
                status = in.readUTF();
                // A root-level Status returns at once, even when a Level compound with its own
                // Status came before it.
                if (root) return status; // the real root wins outright: stop here
            } else if (root && type == Tag.TAG_COMPOUND && entry.equals("Level")) {
                level = compoundStatus(in, false, depth + 1); // hold out for a root-level Status
            } else {
                skipPayload(in, type, depth + 1);
            }
        }
        // A Level status is used only when the root has none.
        return status != null ? status : level;
    }

    /** Skips one NBT payload of the given type. {@code depth} bounds recursion against hostile nesting. */
    private static void skipPayload(java.io.DataInput in, byte type, int depth) throws IOException {
        // The depth cap keeps deeply nested input from overflowing the stack. It raises an
        // IOException, which callers catch.
        if (depth > 512) {
            throw new IOException("NBT nested deeper than 512");
        }
        switch (type) {
            case Tag.TAG_BYTE, Tag.TAG_SHORT, Tag.TAG_INT, Tag.TAG_LONG, Tag.TAG_FLOAT, Tag.TAG_DOUBLE
                    -> skip(in, fixedSize(type));
            case Tag.TAG_STRING -> skip(in, in.readUnsignedShort());
            case Tag.TAG_BYTE_ARRAY -> skip(in, length(in));
            // The multiply is done in long, because a length near Integer.MAX_VALUE times 4 or 8
            // would overflow an int.
            case Tag.TAG_INT_ARRAY -> skip(in, 4L * length(in));
            case Tag.TAG_LONG_ARRAY -> skip(in, 8L * length(in));
            case Tag.TAG_LIST -> {
                byte element = in.readByte();
                int count = length(in);
                // Lists of fixed-width elements are skipped in one jump. Lists of strings, arrays,
                // lists or compounds are walked element by element. A list typed as end with a
                // nonzero count reaches the default case and throws.
                int width = fixedSize(element);
                if (width > 0) skip(in, (long) width * count);
                else for (int i = 0; i < count; i++) skipPayload(in, element, depth + 1);
            }
            case Tag.TAG_COMPOUND -> {
                for (byte entry = in.readByte(); entry != Tag.TAG_END; entry = in.readByte()) {
                    skip(in, in.readUnsignedShort()); // the entry's name
                    skipPayload(in, entry, depth + 1);
                }
            }
            default -> throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int fixedSize(byte type) {
        return switch (type) {
            case Tag.TAG_BYTE -> 1;
            case Tag.TAG_SHORT -> 2;
            case Tag.TAG_INT, Tag.TAG_FLOAT -> 4;
            case Tag.TAG_LONG, Tag.TAG_DOUBLE -> 8;
            default -> 0;
        };
    }

    /** An array or list length, rejected when negative. */
    private static int length(java.io.DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) throw new IOException("Negative NBT length " + length);
        return length;
    }

    /** When skipBytes makes no progress, one byte is read instead, so damaged input still terminates. */
    private static void skip(java.io.DataInput in, long count) throws IOException {
        while (count > 0) {
            // skipBytes takes an int, so long counts are skipped in pieces of at most
            // Integer.MAX_VALUE.
            int n = in.skipBytes((int) Math.min(count, Integer.MAX_VALUE));
            if (n <= 0) {
                in.readByte(); // throws EOFException at the real end of the data
                n = 1;
            }
            count -= n;
        }
    }

    private static boolean isFullStatus(String status) {
        // the names a finished chunk's status has had across save formats
        return status.equals("minecraft:full") || status.equals("full") || status.equals("fullchunk")
                || status.equals("postprocessed");
    }

    /** Bit lookup in a StoredChunks map, for callers walking many chunks of a region. */
    static boolean isStored(Map<Long, long[]> bitsets, long chunk) {
        int x = ChunkPos.getX(chunk);
        int z = ChunkPos.getZ(chunk);
        long[] set = bitsets.get(ChunkPos.asLong(x >> 5, z >> 5));
        // Example: chunk (-1, 33) lies in region (-1, 1) with bit 31 * 32 + 1 = 993. The & 31 and
        // >> 5 keep negative coordinates inside their own region.
        int bit = ((x & 31) * 32) + (z & 31);
        return set != null && (set[bit >>> 6] & (1L << bit)) != 0;
    }

    /** Positions the server holds *and* has at full status. */
    static CompletableFuture<LongSet> findHeldFullByServer(ServerLevel level, LongCollection positions) {
        return level.getServer().submit(() -> {
            var chunkMap = (ChunkMapAccessor) level.getChunkSource().chunkMap;
            LongSet held = new LongOpenHashSet();
            for (long pos : positions) {
                // The updating map is checked first, then the visible map, then pending unloads.
                // The first holder found decides.
                ChunkHolder holder = chunkMap.pregen$getUpdatingChunk(pos);
                if (holder == null) holder = chunkMap.pregen$getVisibleChunk(pos);
                if (holder == null) holder = chunkMap.pregen$getPendingUnloads().get(pos);
                if (holder != null && isFull(holder.getLastAvailable())) held.add(pos);
            }
            return held;
        });
    }

    /** A chunk at full status: a level chunk, or a proto wrapper around one. */
    static boolean isFull(ChunkAccess chunk) {
        // Any other chunk type counts as not full, even if it is held.
        return chunk instanceof LevelChunk || chunk instanceof ImposterProtoChunk;
    }

    /** Batched existence check: one storage-thread visit for the whole list. */
    CompletableFuture<LongSet> findStored(LongCollection positions) {
        return thread.submit(() -> {
            try {
                return Either.left(collectStored(positions));
            } catch (IOException | RuntimeException e) {
                return Either.right(e);
            }
        });
    }

    private LongSet collectStored(LongCollection positions) throws IOException {
        var storage = thread.storage();
        Path folder = storage.pregen$getFolder();
        Map<Long, Boolean> regionExists = new HashMap<>();
        LongSet stored = new LongOpenHashSet();
        for (long packed : positions) {
            ChunkPos pos = new ChunkPos(packed);
            if (thread.queued(pos) != null) {
                stored.add(packed);
                continue;
            }
            boolean exists = regionExists.computeIfAbsent(
                    ChunkPos.asLong(pos.getRegionX(), pos.getRegionZ()),
                    key -> Files.exists(folder.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca")));
            if (exists && storage.pregen$getRegionFile(pos).hasChunk(pos)) {
                stored.add(packed);
            }
        }
        return stored;
    }

    /** Rewrites the saved tags of already-stored chunks, on the storage thread. */
    CompletableFuture<Integer> mergeIntoSaved(Map<Long, List<SeamWrites.Write>> writes) {
        return mergeIntoSaved(writes, Map.of(), 0);
    }

    /** As {@link #mergeIntoSaved}, also writing per-chunk light for {@code light}'s entries. */
    CompletableFuture<Integer> mergeIntoSaved(Map<Long, List<SeamWrites.Write>> writes,
                                              Map<Long, GridLight.ChunkLight> light, int bottomLightSection) {
        return mergeIntoSaved(writes, light, Map.of(), bottomLightSection);
    }

    /**
     * Two light maps: {@code light} is written keeping the chunk's own lit flag; {@code relit} is
     * written only onto chunks that are fully generated already, and marks them lit.
     */
    CompletableFuture<Integer> mergeIntoSaved(Map<Long, List<SeamWrites.Write>> writes,
                                              Map<Long, GridLight.ChunkLight> light,
                                              Map<Long, GridLight.ChunkLight> relit,
                                              int bottomLightSection) {
        Map<Long, List<Long>> byRegion = new java.util.LinkedHashMap<>();
        Set<Long> touched = new java.util.LinkedHashSet<>(writes.keySet());
        touched.addAll(light.keySet());
        touched.addAll(relit.keySet());
        for (long chunk : touched) {
            long region = ChunkPos.asLong(ChunkPos.getX(chunk) >> 5, ChunkPos.getZ(chunk) >> 5);
            byRegion.computeIfAbsent(region, ignored -> new ArrayList<>()).add(chunk);
        }
        // A one-element array lets the lambdas add to the count. The chained tasks run one at a
        // time, so the additions never overlap.
        final int[] merged = {0};
        CompletableFuture<Void> all = CompletableFuture.completedFuture(null);
        for (var region : byRegion.entrySet()) {
            all = all.thenCompose(ignored -> thread.submit(() -> {
                try {
                    merged[0] += mergeRegion(region.getKey(), region.getValue(), writes, light, relit,
                            bottomLightSection);
                    return Either.left(null);
                } catch (IOException | RuntimeException e) {
                    return Either.right(e);
                }
            }));
        }
        return all.thenApply(ignored -> merged[0]);
    }

    private int mergeRegion(long regionKey, List<Long> chunks,
                            Map<Long, List<SeamWrites.Write>> writes,
                            Map<Long, GridLight.ChunkLight> light,
                            Map<Long, GridLight.ChunkLight> relit,
                            int bottomLightSection) throws IOException {
        var storage = thread.storage();
        int merged = 0;
        try {
            RegionFile file = fastHandle(storage, regionKey);
            for (long packed : chunks) {
                ChunkPos pos = new ChunkPos(packed);
                // chunks still waiting in the save queue are left to it
                if (thread.queued(pos) != null) continue;
                CompoundTag tag;
                try (var in = file.getChunkDataInputStream(pos)) {
                    if (in == null) continue;
                    tag = NbtIo.read(in);
                }
                boolean changed = false;
                // The lit flag is read before any change, so the light written next keeps the
                // chunk's own value.
                boolean lightsOn = tag.getBoolean("isLightOn");
                List<SeamWrites.Write> ops = writes.get(packed);
                if (ops != null) changed |= SeamWrites.applyToSaved(tag, ops);
                var lit = light.get(packed);
                if (lit != null) {
                    changed |= SeamWrites.putLight(tag, lit.block(), lit.sky(),
                            bottomLightSection, true, lightsOn);
                }
                var relight = relit.get(packed);
                // Relit light is applied only to fully generated chunks, and it always marks them
                // lit.
                if (relight != null && isFullyGenerated(tag)) {
                    SeamWrites.putLight(tag, relight.block(), relight.sky(), bottomLightSection, false, true);
                    tag.putBoolean("isLightOn", true);
                    changed = true;
                }
                if (!changed) continue;

                // A merged chunk is always stored deflate-compressed, whatever compression it had
                // before.
                RegionFileVersion version = RegionFileVersion.VERSION_DEFLATE;
                var buffer = new FramedChunkBuffer(version.getId());
                try (var out = new java.io.DataOutputStream(version.wrap(buffer))) {
                    NbtIo.write(tag, out);
                }
                ((RegionFileInvoker) (Object) file).pregen$write(pos, buffer.frame());
                merged++;
            }
        } finally {
            // Handles are released after every region, even on failure, since merges do not span
            // batches.
            releaseFastHandle(storage, regionKey);
        }
        return merged;
    }

    /** Result plus the future to wait on; callers poll progress while it completes. */
    record PendingWrite(WriteResult progress, CompletableFuture<WriteResult> done) {}

    /** Stores encoded chunks, grouped by region, one storage-thread task per batch; chunks already
     * stored fully generated are kept. */
    PendingWrite writeNew(List<EncodedChunk> chunks) {
        return write(chunks, false);
    }

    /** As writeNew, but also keeps stored chunks whose features are already placed. */
    PendingWrite writeBorder(List<EncodedChunk> chunks) {
        return write(chunks, false, true);
    }

    PendingWrite write(List<EncodedChunk> chunks, boolean overwrite) {
        return write(chunks, overwrite, false);
    }

    private PendingWrite write(List<EncodedChunk> chunks, boolean overwrite, boolean keepFeatured) {
        Map<Long, List<EncodedChunk>> regions = new java.util.LinkedHashMap<>();
        for (EncodedChunk chunk : chunks) {
            long regionKey = ChunkPos.asLong(chunk.pos().getRegionX(), chunk.pos().getRegionZ());
            regions.computeIfAbsent(regionKey, ignored -> new ArrayList<>()).add(chunk);
        }

        WriteResult progress = new WriteResult(chunks.size(), regions.size());
        CompletableFuture<WriteResult> all = CompletableFuture.completedFuture(progress);
        for (var region : regions.entrySet()) {
            List<EncodedChunk> regionChunks = region.getValue();
            for (int start = 0; start < regionChunks.size(); start += writeBatch) {
                List<EncodedChunk> batch = regionChunks.subList(start, Math.min(regionChunks.size(), start + writeBatch));
                // Example: 150 chunks with a batch of 64 run as batches starting at 0, 64 and 128.
                // Only the one at 128 is last, since 128 + 64 >= 150.
                boolean lastOfRegion = start + writeBatch >= regionChunks.size();
                // thenCompose chains the batches, so each one is submitted only after the previous
                // one completes. If one batch fails, every later batch is skipped.
                all = all.thenCompose(ignored -> thread.submit(() -> {
                    try {
                        writeBatch(region.getKey(), batch, lastOfRegion, progress, overwrite, keepFeatured);
                        return Either.left(progress);
                    } catch (IOException | RuntimeException e) {
                        return Either.right(e);
                    }
                }));
            }
        }
        return new PendingWrite(progress, all);
    }

    private void writeBatch(long regionKey, List<EncodedChunk> chunks, boolean lastOfRegion,
                            WriteResult progress, boolean overwrite, boolean keepFeatured) throws IOException {
        long start = System.nanoTime();
        var storage = thread.storage();
        int written = 0;
        int skipped = 0;
        try {
            RegionFile file = fastHandle(storage, regionKey);
            for (EncodedChunk chunk : chunks) {
                QueuedSave queued = thread.queued(chunk.pos());
                if (!overwrite) {
                    // A queued save is kept only if it is fully generated. A stored chunk is kept
                    // if it is fully generated or, for border writes, if its features are already
                    // placed. Any chunk not stored at all is always written.
                    boolean keep = queued != null
                            ? queued.isFullyGenerated()
                            : file.hasChunk(chunk.pos())
                            && (isFullyGenerated(file, chunk.pos())
                            || (keepFeatured && featuresPlaced(statusOf(file, chunk.pos()))));
                    if (keep) { skipped++; continue; }
                }
                // The queued save would otherwise overwrite what is written here
                if (queued != null) queued.replaceWith(decode(chunk));
                ((RegionFileInvoker) (Object) file).pregen$write(chunk.pos(), chunk.frame().duplicate());
                written++;
            }
        } finally {
            // The handle stays open across the batches of one region and is released only after
            // the last one. Progress is still added when a batch throws, so counts include chunks
            // written before the failure.
            if (lastOfRegion) releaseFastHandle(storage, regionKey);
            // These volatile fields are only ever written from the storage thread, so the
            // non-atomic += cannot lose updates.
            progress.written += written;
            progress.skippedExisting += skipped;
            if (lastOfRegion) progress.regionsDone++;
            progress.ioNanos += System.nanoTime() - start;
        }
    }

    /** A kept-open handle for writing, registered in the storage's region cache. */
    private RegionFile fastHandle(RegionFileStorageAccessor storage, long regionKey) throws IOException {
        var cache = storage.pregen$getRegionCache();
        RegionFile ours = fastHandles.get(regionKey);
        RegionFile cached = cache.get(regionKey);
        // Our handle can be reused only while the cache still holds that same object.
        if (ours != null && cached == ours) {
            // Moving the handle to the front keeps the eviction below from picking it.
            cache.getAndMoveToFirst(regionKey);
            return ours;
        }

        // A handle the storage opened itself is replaced by ours, so both writers use one open
        // file.
        if (cached != null) { // someone else's handle squats the slot: close it, then take over
            cache.remove(regionKey); // before close(): a failed close must not leave a dead handle cached
            cached.close();
        }
        // The cache is capped at MAX_OPEN_REGIONS. When full, the least recently used handle is
        // closed to make room.
        if (cache.size() >= MAX_OPEN_REGIONS) {
            cache.removeLast().close();
        }
        Path folder = storage.pregen$getFolder();
        // Writing to a region folder that does not exist yet must not fail.
        Files.createDirectories(folder);
        Path file = folder.resolve("r." + ChunkPos.getX(regionKey) + "." + ChunkPos.getZ(regionKey) + ".mca");
        ours = openRegionFile(storage, file, folder);
        cache.putAndMoveToFirst(regionKey, ours);
        fastHandles.put(regionKey, ours);
        return ours;
    }

    /** Opens a region file through the constructor this Minecraft version has. */
    private static RegionFile openRegionFile(RegionFileStorageAccessor storage, Path file, Path folder)
            throws IOException {
        // OPEN is null when the modern constructor was not found, and then the legacy constructor
        // is used.
        if (ModernRegionFile.OPEN == null) {
            return LegacyCalls.openRegionFile(file, folder);
        }
        try {
            Object info = ModernRegionFile.INFO.get(storage);
            return ModernRegionFile.DEFLATE
                    ? (RegionFile) ModernRegionFile.OPEN.invoke(info, file, folder, RegionFileVersion.VERSION_DEFLATE, false)
                    : (RegionFile) ModernRegionFile.OPEN.invoke(info, file, folder, false);
        } catch (IOException | RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /** The RegionFile constructor taking RegionStorageInfo, looked up at runtime; OPEN stays null
     * where that type does not exist. */
    private static final class ModernRegionFile {
        static final MethodHandle OPEN;
        static final boolean DEFLATE;
        static final Field INFO;

        static {
            MethodHandle open = null;
            boolean zip = false;
            Field info = null;
            PreGenMod.RuntimeNames names = PreGenMod.runtimeNames;
            if (names != null) {
                try {
                    Class<?> infoClass = Class.forName(
                            names.className("net.minecraft.class_9240"), false, WorldChunkIO.class.getClassLoader());
                    // The info field is found by its type, not by its name.
                    for (var field : RegionFileStorage.class.getDeclaredFields()) {
                        if (field.getType() == infoClass) info = field;
                    }
                    if (info == null) {
                        throw new NoSuchFieldException("RegionFileStorage has no RegionStorageInfo field");
                    }
                    info.setAccessible(true);
                    // The constructor that takes a compression version is tried first. DEFLATE
                    // records which form was found, so openRegionFile passes the matching
                    // arguments.
                    try {
                        open = MethodHandles.publicLookup().findConstructor(RegionFile.class,
                                MethodType.methodType(void.class, infoClass, Path.class, Path.class,
                                        RegionFileVersion.class, boolean.class));
                        zip = true;
                    } catch (ReflectiveOperationException e) {
                        open = MethodHandles.publicLookup().findConstructor(RegionFile.class,
                                MethodType.methodType(void.class, infoClass, Path.class, Path.class, boolean.class));
                    }
                } catch (ClassNotFoundException ignored) {
                    // no RegionStorageInfo: region files open through LegacyCalls
                    info = null;
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new IllegalStateException("This Minecraft has RegionStorageInfo (1.20.5 or later)"
                            + " but not the RegionFile constructor of 1.20.5 and 1.20.6", e);
                }
            }
            OPEN = open;
            DEFLATE = zip;
            INFO = info;
        }
    }

    /** Closes our handle for a region and drops it from the storage cache, if the cache still holds it. */
    private void releaseFastHandle(RegionFileStorageAccessor storage, long regionKey) throws IOException {
        RegionFile file = fastHandles.remove(regionKey);
        // If the cache now holds a different handle for this region, ours is only forgotten here,
        // not closed.
        if (file != null && storage.pregen$getRegionCache().get(regionKey) == file) {
            storage.pregen$getRegionCache().remove(regionKey);
            file.close();
        }
    }

    /** Stores pre-built chunk frames by the given rule, on the storage thread. A dry run only
     * reports what would be written. */
    PregenWorlds.WriteResult writeFrames(List<PregenWorlds.ChunkWrite> chunks, PregenWorlds.WriteRule rule,
                                         boolean dryRun) throws IOException {
        Map<Long, List<PregenWorlds.ChunkWrite>> regions = new java.util.LinkedHashMap<>();
        for (var chunk : chunks) {
            ChunkPos pos = new ChunkPos(chunk.chunk());
            regions.computeIfAbsent(ChunkPos.asLong(pos.getRegionX(), pos.getRegionZ()),
                    ignored -> new ArrayList<>()).add(chunk);
        }
        if (dryRun) return findWritable(regions, rule);
        return writeRegions(regions, rule);
    }

    /** Dry run: reports what would be written without writing anything. */
    private PregenWorlds.WriteResult findWritable(Map<Long, List<PregenWorlds.ChunkWrite>> regions,
                                                  PregenWorlds.WriteRule rule) throws IOException {
        // A dry run reads the stored state once up front, so its answer can differ from a real
        // write if the world changes in between.
        var stored = PregenWorldsImpl.join(findStoredInRegions(new LongOpenHashSet(regions.keySet())));
        LongArrayList writable = new LongArrayList();
        int upgrades = 0;
        int skipped = 0;
        for (var chunks : regions.values()) {
            for (var chunk : chunks) {
                if (!isStored(stored.present(), chunk.chunk())) {
                    writable.add(chunk.chunk());
                } else if (rule == PregenWorlds.WriteRule.ABSENT_OR_PART_GENERATED && chunk.fullyGenerated()
                        && !isStored(stored.full(), chunk.chunk())) {
                    writable.add(chunk.chunk());
                    upgrades++;
                } else if (rule == PregenWorlds.WriteRule.ABSENT_OR_UNCHANGED && chunk.baseHash() != null
                        // A present chunk that does not load is skipped, as the real write skips it.
                        && (Object) PregenWorldsImpl.join(load(chunk.chunk())).orElse(null) instanceof CompoundTag tag
                        && Arrays.equals(hash(tag), chunk.baseHash())) {
                    writable.add(chunk.chunk());
                    upgrades++;
                } else {
                    skipped++;
                }
            }
        }
        return new PregenWorlds.WriteResult(writable.toLongArray(), upgrades, skipped);
    }

    /** Real write: region tasks on the storage thread, checking each chunk against the rule. */
    private PregenWorlds.WriteResult writeRegions(Map<Long, List<PregenWorlds.ChunkWrite>> regions,
                                                  PregenWorlds.WriteRule rule) throws IOException {
        LongArrayList writable = new LongArrayList();
        int[] counts = new int[2]; // [upgrades, skipped]
        for (var region : regions.entrySet()) {
            List<PregenWorlds.ChunkWrite> chunks = region.getValue();
            for (int start = 0; start < chunks.size(); start += writeBatch) {
                List<PregenWorlds.ChunkWrite> batch =
                        chunks.subList(start, Math.min(chunks.size(), start + writeBatch));
                boolean lastOfRegion = start + writeBatch >= chunks.size();
                // Each batch is joined before the next is submitted. The writable list and counts
                // are therefore only touched by one storage-thread task at a time and are complete
                // when this method returns.
                PregenWorldsImpl.join(thread.submit(() -> {
                    try {
                        writeFrameBatch(region.getKey(), batch, lastOfRegion, rule, writable, counts);
                        return Either.<Boolean, Exception>left(true);
                    } catch (IOException | RuntimeException e) {
                        return Either.right(e);
                    }
                }));
            }
        }
        return new PregenWorlds.WriteResult(writable.toLongArray(), counts[0], counts[1]);
    }

    private void writeFrameBatch(long regionKey, List<PregenWorlds.ChunkWrite> chunks, boolean lastOfRegion,
                                 PregenWorlds.WriteRule rule, LongArrayList writable, int[] counts) throws IOException {
        var storage = thread.storage();
        try {
            RegionFile file = fastHandle(storage, regionKey);
            for (var chunk : chunks) {
                ChunkPos pos = new ChunkPos(chunk.chunk());
                // A queued chunk is always skipped, whatever the rule.
                if (thread.queued(pos) != null) { counts[1]++; continue; }
                if (file.hasChunk(pos)) {
                    if (!mayReplace(file, pos, chunk, rule)) { counts[1]++; continue; }
                    // Replacing a chunk already in the file counts as an upgrade.
                    counts[0]++;
                }
                ((RegionFileInvoker) (Object) file).pregen$write(pos, chunk.frame().duplicate());
                writable.add(chunk.chunk());
            }
        } finally {
            if (lastOfRegion) releaseFastHandle(storage, regionKey);
        }
    }

    private static boolean mayReplace(RegionFile file, ChunkPos pos, PregenWorlds.ChunkWrite chunk,
                                      PregenWorlds.WriteRule rule) throws IOException {
        return switch (rule) {
            case ABSENT -> false;
            case ABSENT_OR_PART_GENERATED -> chunk.fullyGenerated() && !isFullyGenerated(file, pos);
            case ABSENT_OR_UNCHANGED -> {
                // Without a base hash there is nothing to compare, so the stored chunk is kept.
                if (chunk.baseHash() == null) yield false; // no basis to prove "unchanged" against
                try (var in = file.getChunkDataInputStream(pos)) {
                    // The chunk is replaced only when the stored NBT hashes exactly to the hash
                    // the caller based its write on.
                    yield in != null && Arrays.equals(hash(NbtIo.read(in)), chunk.baseHash());
                }
            }
        };
    }

    static ByteBuffer encode(CompoundTag tag) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var out = new java.io.DataOutputStream(RegionFileVersion.VERSION_DEFLATE.wrap(bytes))) {
            NbtIo.write(tag, out);
        }
        byte[] table = bytes.toByteArray();
        // A region frame: length (int), compression type (byte), payload.
        var frame = ByteBuffer.allocate(5 + table.length);
        frame.putInt(1 + table.length)
                .put((byte) RegionFileVersion.VERSION_DEFLATE.getId())
                .put(table)
                .flip();
        return frame;
    }

    /** SHA-256 of the tag's uncompressed NBT form. */
    static byte[] hash(CompoundTag tag) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var out = new java.io.DataOutputStream(bytes)) {
            NbtIo.write(tag, out);
        }
        try {
            return java.security.MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray());
        } catch (java.security.NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not reached.
            throw new IllegalStateException(impossible);
        }
    }

    static CompoundTag decode(EncodedChunk chunk) throws IOException {
        ByteBuffer frame = chunk.frame().duplicate();
        // The length field is skipped, and the payload is taken as everything after the
        // compression byte.
        frame.getInt();
        // The compression id is read as unsigned, so ids above 127 are not turned negative.
        int id = Byte.toUnsignedInt(frame.get());
        RegionFileVersion version = RegionFileVersion.fromId(id);
        if (version == null) {
            throw new IOException("Unknown chunk compression " + id);
        }
        byte[] payload = new byte[frame.remaining()];
        frame.get(payload);
        try (var in = new DataInputStream(version.wrap(new ByteArrayInputStream(payload)))) {
            return NbtIo.read(in);
        }
    }
}
