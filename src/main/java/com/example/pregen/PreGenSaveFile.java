/*
 * Keeps a per-dimension checkpoint of generated chunks. Each 32×32-chunk region is stored as a
 * 1024-bit mask, with a second, separate mask set for chunks marked as saved early, plus the
 * parameters of the last run. load reads a gzip-compressed NBT file and returns an empty record
 * when the stored seed differs from the level's. markDone, markEarly and forget change the masks
 * in memory, and save writes the whole state to a temporary file that is then moved over the
 * checkpoint. The non-private methods that touch the masks or run fields are synchronized on the
 * record, so one instance can be shared between threads.
 */
package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

final class PreGenSaveFile {
    static final String FILE_NAME = "ultrafastpregen.dat";
    static final String LEGACY_FILE_NAME = "fastpregen.dat";
    private static final int VERSION = 1;
    /**
     * 1024 chunks per region at 64 bits per long gives 16 words per mask.
     */
    private static final int REGION_WORDS = 1024 / Long.SIZE;

    private final Path file;
    private final long seed;
    /**
     * The key is ChunkPos.asLong of the region coordinates (chunk >> 5), and a set bit means that
     * chunk is done.
     */
    private final Long2ObjectMap<long[]> regions = new Long2ObjectOpenHashMap<>();
    // Chunks recorded as saved early, kept apart from the done set.
    private final Long2ObjectMap<long[]> early = new Long2ObjectOpenHashMap<>();
    /**
     * True only when an existing file held a different seed; the record is then empty and the old
     * file stays on disk until the next save overwrites it.
     */
    private final boolean seedChanged;

    // The region the last run asked for.
    private boolean hasLastRun;
    private int lastSizeBlocks;
    private ChunkBatchPlan.Shape lastShape = ChunkBatchPlan.Shape.SQUARE;
    private boolean lastStopped;
    /** How many times this checkpoint has been auto-resumed. */
    private int autoResumes;
    private int lastCenterX;
    private int lastCenterZ;
    private boolean lastCompleted;

    private PreGenSaveFile(Path file, long seed, boolean seedChanged) {
        this.file = file; this.seed = seed; this.seedChanged = seedChanged;
    }

    /**
     * Resolves data/ultrafastpregen.dat inside the dimension's own storage folder under the world
     * root, so every dimension gets a separate checkpoint.
     */
    static Path fileFor(ServerLevel level) {
        Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        return DimensionType.getStorageFolder(level.dimension(), root)
                .resolve("data").resolve(FILE_NAME).normalize();
    }

    static PreGenSaveFile load(ServerLevel level) throws IOException {
        Path file = fileFor(level);
        // Carry a checkpoint saved under the old file name over rather than
        // forgetting everything already generated.
        Path legacy = file.resolveSibling(LEGACY_FILE_NAME);
        // The move happens only while the new file is absent, so an existing current checkpoint is
        // never replaced by the legacy one.
        if (Files.notExists(file) && Files.exists(legacy)) Files.move(legacy, file);
        return load(file, level.getSeed());
    }

    static PreGenSaveFile load(Path file, long seed) throws IOException {
        // A missing file yields an empty record with seedChanged false.
        if (!Files.exists(file)) return new PreGenSaveFile(file, seed, false);
        CompoundTag root;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(file))))) {
            root = NbtIo.read(in);
        }
        if (root.getLong("seed") != seed) return new PreGenSaveFile(file, seed, true);

        PreGenSaveFile record = new PreGenSaveFile(file, seed, false);
        // "full" holds only the keys of regions whose 1024 chunks are all done, so each is
        // expanded here into 16 all-ones words.
        for (long full : root.getLongArray("full")) {
            long[] bits = new long[REGION_WORDS];
            Arrays.fill(bits, ~0L);
            record.regions.put(full, bits);
        }
        ListTag partial = root.getList("partial", Tag.TAG_COMPOUND);
        for (int i = 0; i < partial.size(); i++) {
            CompoundTag entry = partial.getCompound(i);
            long[] bits = entry.getLongArray("chunks");
            // An entry whose array is not exactly 16 words is skipped, which leaves that region's
            // chunks not done and due for generation again.
            if (bits.length == REGION_WORDS) record.regions.put(entry.getLong("region"), bits);
        }
        ListTag early = root.getList("early", Tag.TAG_COMPOUND);
        for (int i = 0; i < early.size(); i++) {
            CompoundTag entry = early.getCompound(i);
            long[] bits = entry.getLongArray("chunks");
            if (bits.length == REGION_WORDS) {
                record.early.put(entry.getLong("region"), bits);
            }
        }
        if (root.contains("last_run", Tag.TAG_COMPOUND)) {
            CompoundTag last = root.getCompound("last_run");
            record.hasLastRun = true;
            // Newer format stores size_blocks directly; older files stored
            // world_k (thousands of blocks).
            record.lastSizeBlocks = last.contains("size_blocks", Tag.TAG_INT)
                    ? last.getInt("size_blocks") : last.getInt("world_k") * 1000;
            record.lastCenterX = last.getInt("center_x");
            record.lastCenterZ = last.getInt("center_z");
            record.lastCompleted = last.getBoolean("completed");
            // Any shape string other than "circle", including a missing one, reads as SQUARE;
            // missing ints and booleans read as 0 and false.
            record.lastShape = "circle".equals(last.getString("shape"))
                    ? ChunkBatchPlan.Shape.CIRCLE : ChunkBatchPlan.Shape.SQUARE;
            record.lastStopped = last.getBoolean("stopped");
            record.autoResumes = last.getInt("auto_resumes");
        }
        return record;
    }

    static boolean delete(ServerLevel level) throws IOException {
        Path file = fileFor(level);
        // Also removes a pre-rename checkpoint, or load() would resurrect it.
        boolean legacy = Files.deleteIfExists(file.resolveSibling(LEGACY_FILE_NAME));
        // Returns true when either the current or the legacy file was removed.
        return Files.deleteIfExists(file) | legacy;
    }

    Path file() { return file; }
    boolean seedChanged() { return seedChanged; }

    /**
     * The arithmetic shift puts negative chunks in negative regions: chunk (-1, 3) is region (-1,
     * 0), bit (31 << 5) | 3 = 995, word 995 >>> 6 = 15, and 1L << 995 shifts by 995 & 63 = 35.
     */
    synchronized boolean isDone(int chunkX, int chunkZ) {
        long[] bits = regions.get(ChunkPos.asLong(chunkX >> 5, chunkZ >> 5));
        int bit = bitIndex(chunkX, chunkZ);
        return bits != null && (bits[bit >>> 6] & (1L << bit)) != 0L;
    }

    /** Bit-tests {@code positions} under one lock hold and returns only the
     *  already-saved ones. */
    synchronized LongSet doneAmong(long[] positions) {
        // Positions are packed ChunkPos longs; isDone re-enters the lock already held here.
        LongSet done = new LongOpenHashSet();
        for (long pos : positions) {
            if (isDone(ChunkPos.getX(pos), ChunkPos.getZ(pos))) done.add(pos);
        }
        return done;
    }

    synchronized void markDone(Iterable<ChunkPos> positions) {
        for (ChunkPos pos : positions) {
            long region = ChunkPos.asLong(pos.x >> 5, pos.z >> 5);
            // A region's mask is created zeroed the first time one of its chunks is marked.
            long[] bits = regions.computeIfAbsent(region, ignored -> new long[REGION_WORDS]);
            int bit = bitIndex(pos.x, pos.z);
            bits[bit >>> 6] |= 1L << bit;
        }
    }

    /** Records chunks as saved early. */
    synchronized void markEarly(Iterable<ChunkPos> positions) {
        for (ChunkPos pos : positions) {
            long region = ChunkPos.asLong(pos.x >> 5, pos.z >> 5);
            // Only the early map is touched, so these chunks are neither counted by doneChunks nor
            // reported by isDone.
            long[] bits = early.computeIfAbsent(region, ignored -> new long[REGION_WORDS]);
            int bit = bitIndex(pos.x, pos.z);
            bits[bit >>> 6] |= 1L << bit;
        }
    }

    /** True when a chunk was recorded by {@link #markEarly}. */
    synchronized boolean savedEarly(int chunkX, int chunkZ) {
        long[] bits = early.get(ChunkPos.asLong(chunkX >> 5, chunkZ >> 5));
        int bit = bitIndex(chunkX, chunkZ);
        return bits != null && (bits[bit >>> 6] & (1L << bit)) != 0L;
    }

    /** Drops {@code plan}'s chunks from both sets so they are generated again;
     *  regions left with no chunks are removed. */
    synchronized void forget(ChunkBatchPlan plan) {
        forget(regions, plan);
        forget(early, plan);
    }

    /**
     * Walks every stored region and tests all 1024 of its chunks against the plan, so the cost
     * grows with the number of stored regions, not with the plan's size.
     */
    private static void forget(Long2ObjectMap<long[]> map, ChunkBatchPlan plan) {
        for (ObjectIterator<Long2ObjectMap.Entry<long[]>> it = map.long2ObjectEntrySet().iterator(); it.hasNext();) {
            Long2ObjectMap.Entry<long[]> entry = it.next();
            int rx = ChunkPos.getX(entry.getLongKey());
            int rz = ChunkPos.getZ(entry.getLongKey());
            long[] bits = entry.getValue();
            for (int x = 0; x < 32; x++) {
                for (int z = 0; z < 32; z++) {
                    // OR rebuilds the chunk coordinate because rx << 5 has its low five bits clear
                    // even when negative: rx = -1, x = 3 gives -32 | 3 = -29, which maps back to
                    // region -1, offset 3.
                    if (plan.containsChunk(rx << 5 | x, rz << 5 | z)) {
                        int bit = bitIndex(x, z);
                        bits[bit >>> 6] &= ~(1L << bit);
                    }
                }
            }
            // Removal goes through the iterator to avoid modifying the map mid-walk, and dropping
            // emptied regions keeps save from writing all-zero entries.
            if (Arrays.stream(bits).allMatch(word -> word == 0L)) it.remove();
        }
    }

    /**
     * Counts set bits in the done masks only; early marks are not included.
     */
    synchronized long doneChunks() {
        long total = 0L;
        for (long[] bits : regions.values()) {
            for (long word : bits) total += Long.bitCount(word);
        }
        return total;
    }

    /**
     * Leaves lastStopped and autoResumes unchanged, and nothing is persisted until save is called.
     */
    synchronized void setLastRun(int sizeBlocks, int centerX, int centerZ, ChunkBatchPlan.Shape shape, boolean completed) {
        hasLastRun = true;
        lastSizeBlocks = sizeBlocks;
        lastShape = shape;
        lastCenterX = centerX;
        lastCenterZ = centerZ;
        lastCompleted = completed;
    }

    synchronized boolean hasLastRun() { return hasLastRun; }
    synchronized int lastSizeBlocks() { return lastSizeBlocks; }
    synchronized ChunkBatchPlan.Shape lastShape() { return lastShape; }
    synchronized boolean lastStopped() { return lastStopped; }
    synchronized void setLastStopped(boolean stopped) { lastStopped = stopped; }
    synchronized int autoResumes() { return autoResumes; }
    synchronized void countAutoResume() { autoResumes++; }
    synchronized void clearAutoResumes() { autoResumes = 0; }
    synchronized int lastCenterX() { return lastCenterX; }
    synchronized int lastCenterZ() { return lastCenterZ; }
    synchronized boolean lastCompleted() { return lastCompleted; }

    synchronized void save() throws IOException {
        CompoundTag root = new CompoundTag();
        root.putInt("version", VERSION);
        root.putLong("seed", seed);
        LongOpenHashSet full = new LongOpenHashSet();
        ListTag partial = new ListTag();
        for (var entry : regions.long2ObjectEntrySet()) {
            long[] bits = entry.getValue();
            // Regions with every bit set are written as a bare key in "full"; the rest carry a
            // copy of their 16 words, so later marks do not alter the built tag.
            if (Arrays.stream(bits).allMatch(word -> word == ~0L)) {
                full.add(entry.getLongKey());
            } else {
                CompoundTag region = new CompoundTag();
                region.putLong("region", entry.getLongKey());
                region.put("chunks", new LongArrayTag(bits.clone()));
                partial.add(region);
            }
        }
        root.put("full", new LongArrayTag(full.toLongArray()));
        root.put("partial", partial);
        root.put("early", writeEarlyRegions());
        if (hasLastRun) {
            CompoundTag last = new CompoundTag();
            last.putInt("size_blocks", lastSizeBlocks);
            // Rounds up for readers that only know world_k: 2500 blocks becomes 3.
            last.putInt("world_k", (lastSizeBlocks + 999) / 1000); // legacy readers
            last.putInt("center_x", lastCenterX);
            last.putInt("center_z", lastCenterZ);
            last.putBoolean("completed", lastCompleted);
            last.putString("shape", lastShape == ChunkBatchPlan.Shape.CIRCLE ? "circle" : "square");
            last.putBoolean("stopped", lastStopped);
            last.putInt("auto_resumes", autoResumes);
            root.put("last_run", last);
        }

        Files.createDirectories(file.getParent());
        // Writing the whole checkpoint to a .tmp sibling first means an interrupted write leaves
        // the previous file intact; the move then replaces it atomically where the file system
        // allows, otherwise with a plain replace.
        Path temp = file.resolveSibling(FILE_NAME + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            // Gzip-compressed NBT, matching the GZIPInputStream that load reads through.
            NbtIo.writeCompressed(root, out);
        }
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The low five bits of x form the high half and the low five bits of z the low half, giving a
     * bit in 0..1023.
     */
    private static int bitIndex(int chunkX, int chunkZ) { return ((chunkX & 31) << 5) | (chunkZ & 31); }

    /**
     * Early masks are always written in full; unlike done regions there is no compact "full" form.
     */
    private ListTag writeEarlyRegions() {
        ListTag out = new ListTag();
        for (var entry : early.long2ObjectEntrySet()) {
            CompoundTag region = new CompoundTag();
            region.putLong("region", entry.getLongKey());
            region.put("chunks", new LongArrayTag(entry.getValue().clone()));
            out.add(region);
        }
        return out;
    }
}
