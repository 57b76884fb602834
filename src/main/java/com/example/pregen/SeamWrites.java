/*
 * Keeps block writes keyed by packed chunk position during a run planned by ChunkBatchPlan, and
 * routes them either into chunks still generating or back into chunks already saved. Per-chunk
 * flags live in three region bitsets (handled, written, generated) beside a map of pending write
 * lists; route sends writes for written chunks back for merging, and holds the others in pending
 * until take hands them to a generating chunk. Saved chunk NBT is edited in place by applyToSaved
 * and putLight, which decode block_states with a paletted-container codec and re-encode the
 * touched sections. finals keeps copies of saved block states and heightmaps, which route keeps
 * current through updateFinal and pruneFinals drops once settled. Instance methods synchronize on
 * the object; the static helpers hold no state.
 */
package com.example.pregen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongPredicate;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * All per-run state is in instance fields guarded by the object's monitor; forgetRun clears the
 * maps and sets, while the counters and minSection carry over.
 */
final class SeamWrites {

    /**
     * One block change at absolute block coordinates; before is the state the target must still
     * hold for applyToSaved or updateFinal to apply it, and blockEntity may be null and is copied
     * before use.
     */
    record Write(int x, int y, int z, BlockState before, BlockState after, CompoundTag blockEntity) {}

    /**
     * Decodes and encodes one section's "block_states" compound in the saved chunk format, with
     * air as the default state.
     */
    static final Codec<PalettedContainer<BlockState>> BLOCK_STATE_CODEC =
            PalettedContainer.codecRW(
                    Block.BLOCK_STATE_REGISTRY,
                    BlockState.CODEC,
                    PalettedContainer.Strategy.SECTION_STATES,
                    Blocks.AIR.defaultBlockState());

    /**
     * Bound once in the static initializer; a failed lookup aborts class initialization with
     * IllegalStateException.
     */
    private static final MethodHandle RESULT;

    // DataResult.result() is called through a method handle rather than directly.
    static {
        try {
            RESULT = MethodHandles.publicLookup().findVirtual(
                    DataResult.class, "result", MethodType.methodType(Optional.class));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives the success value of a DataResult, or empty for an error; runtime exceptions and
     * errors thrown by the call pass through unchanged, and any other throwable is wrapped in
     * IllegalStateException.
     */
    static <T> Optional<T> result(DataResult<T> data) {
        try {
            return (Optional<T>) RESULT.invoke(data);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /**
     * Volatile so that a change made on one thread is seen by others without taking the lock.
     */
    static volatile boolean enabled = true;
    /**
     * Reads fastpregen.importStoredChunks with a default of "true"; any value other than "true",
     * ignoring case, turns it off.
     */
    static volatile boolean importStoredChunks = Boolean.parseBoolean(
            System.getProperty("fastpregen.importStoredChunks", "true"));
    /**
     * False unless the fastpregen.readBackAlways property is set to "true", ignoring case.
     */
    static volatile boolean readBackAlways = Boolean.getBoolean("fastpregen.readBackAlways");
    static volatile boolean joinStoredChunks = true;

    /**
     * Clears the maps and sets for a new run; the counters and minSection are left as they are.
     */
    synchronized void forgetRun() {
        pending.clear();
        handled.clear();
        written.clear();
        generated.clear();
        finals.clear();
        storedRead.clear();
    }

    /**
     * Marks the chunk processed; when wrote is true it also becomes mergeable (written) and
     * generated, so intoGenerated will select its writes.
     */
    synchronized void markHandled(long chunk, boolean wrote) {
        set(handled, chunk);
        if (wrote) {
            set(written, chunk);
            set(generated, chunk);
        }
    }

    /**
     * Only generated is cleared, so intoGenerated skips these chunks, while written and handled
     * stay set and route still sends writes back for them.
     */
    synchronized void keptByServer(Iterable<Long> chunks) {
        for (long chunk : chunks) {
            clear(generated, chunk);
        }
    }

    synchronized boolean isGenerated(long chunk) {
        return isSet(generated, chunk);
    }

    /**
     * Keeps only the entries whose chunk is marked generated; the lists are shared with the input
     * map, not copied.
     */
    synchronized Map<Long, List<Write>> intoGenerated(Map<Long, List<Write>> writes) {
        var ours = new HashMap<Long, List<Write>>();
        for (var entry : writes.entrySet()) {
            if (isSet(generated, entry.getKey())) {
                ours.put(entry.getKey(), entry.getValue());
            }
        }
        return ours;
    }

    // A chunk already on disk can receive our writes.
    synchronized void markExisting(long chunk) {
        set(written, chunk);
        // Only written is set, not handled or generated, so the chunk still counts as unhandled in
        // neighbour checks and intoGenerated doesn't pick it.
        joinedExisting++;
    }

    synchronized boolean isHandled(long chunk) {
        return isSet(handled, chunk);
    }

    // Only chunks that were written (or joined from disk) take merged writes.
    synchronized boolean isMergeable(long chunk) {
        return isSet(written, chunk);
    }

    /**
     * storedRead is a plain long set rather than a region bitset; only forgetRun clears it.
     */
    synchronized boolean storedWasRead(long chunk) {
        return storedRead.contains(chunk);
    }

    synchronized void markStoredRead(long chunk) {
        storedRead.add(chunk);
    }

    /**
     * The counters from here on only ever grow.
     */
    synchronized void countBorderSaved(int chunks) {
        borderChunksSaved += chunks;
    }

    synchronized void countRingSaved(int chunks) {
        ringChunksSaved += chunks;
    }

    synchronized long ringChunksSaved() {
        return ringChunksSaved;
    }

    synchronized void countContinued() {
        continuedChunks++;
    }

    synchronized void countRelit(int chunks) {
        relitChunks += chunks;
    }

    synchronized long relit() {
        return relitChunks;
    }

    synchronized long continued() {
        return continuedChunks;
    }

    // Stored writes go in front of the writes already pending for the chunk.
    synchronized void importStored(long chunk, List<Write> writes) {
        // Returning early avoids creating an empty pending entry; hasPending treats an empty list
        // as none anyway.
        if (writes.isEmpty()) {
            return;
        }
        // Inserting at index 0 keeps the stored writes in their own order ahead of writes routed
        // earlier, so applyToGenerating applies them first and the later writes win at any shared
        // position.
        pending.computeIfAbsent(chunk, ignored -> new ArrayList<>()).addAll(0, writes);
        importedWrites += writes.size();
    }

    /**
     * Returns an immutable snapshot and leaves pending as it is; take is the call that removes the
     * list.
     */
    synchronized List<Write> peek(long chunk) {
        List<Write> writes = pending.get(chunk);
        return writes == null ? List.of() : List.copyOf(writes);
    }

    synchronized boolean hasPending(long chunk) {
        List<Write> writes = pending.get(chunk);
        return writes != null && !writes.isEmpty();
    }

    // Writes for already written chunks are returned to be merged into the saved chunk;
    // the rest stay pending while the chunk is still to be generated (inside the plan)
    // or not held by the server (outside it).
    synchronized Map<Long, List<Write>> route(Map<Long, List<Write>> writes, ChunkBatchPlan plan,
            LongPredicate heldByServer) {
        var backToSaved = new HashMap<Long, List<Write>>();
        for (var entry : writes.entrySet()) {
            long chunk = entry.getKey();
            // Written chunks are checked first, so their writes come back even when the plan still
            // lists them, and updateFinal applies them to any kept final copy.
            if (isSet(written, chunk)) {
                backToSaved.put(chunk, entry.getValue());
                // Counts writes, not chunks.
                mergedBack += entry.getValue().size();
                updateFinal(chunk, entry.getValue());
            } else if (plan.generates(ChunkPos.getX(chunk), ChunkPos.getZ(chunk))
                    ? !isSet(handled, chunk) : !heldByServer.test(chunk)) {
                // Reached when the plan generates the chunk and it isn't handled yet, or when it
                // lies outside the plan and heldByServer rejects it; in every other case the
                // writes are dropped, e.g. for an outside chunk the predicate accepts.
                pending.computeIfAbsent(chunk, ignored -> new ArrayList<>())
                        .addAll(entry.getValue());
            }
        }
        return backToSaved;
    }

    /**
     * Snapshots a finished chunk: each section goes through writableCopy and each heightmap's raw
     * longs are cloned, so later edits to the saved chunk don't reach the copy.
     */
    synchronized void keepFinal(long chunk, ChunkAccess saved) {
        LevelChunkSection[] sections = saved.getSections();
        @SuppressWarnings({"unchecked", "rawtypes"})
        var copy = (PalettedContainer<BlockState>[]) new PalettedContainer[sections.length];
        for (int i = 0; i < sections.length; i++) {
            copy[i] = writableCopy(sections[i].getStates());
        }

        Map<Heightmap.Types, long[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
        for (var heightmap : saved.getHeightmaps()) {
            heightmaps.put(heightmap.getKey(), heightmap.getValue().getRawData().clone());
        }
        finals.put(chunk, new Final(copy, heightmaps, new ArrayList<>()));
        // minSection is one field shared by every final, so each call overwrites it, and
        // updateFinal indexes all kept finals from this one value.
        minSection = saved.getMinSection();
    }

    /**
     * Stores a prebuilt Final, such as one from finalFromStored, with the same overwrite of
     * minSection.
     */
    synchronized void keepFinal(long chunk, Final stored, int minSectionY) {
        finals.put(chunk, stored);
        minSection = minSectionY;
    }

    private static boolean currentVersion(CompoundTag chunk) {
        // Any numeric NBT tag is accepted for DataVersion.
        return chunk.contains("DataVersion", Tag.TAG_ANY_NUMERIC)
                && chunk.getInt("DataVersion")
                        == SharedConstants.getCurrentVersion().getDataVersion().getVersion();
    }

    // The stored Status, but only for a chunk written with the current data version.
    static ChunkStatus storedStatus(CompoundTag chunk) {
        // Yields null when DataVersion is missing or differs from the running version, or when
        // Status isn't a string tag.
        if (currentVersion(chunk) && chunk.contains("Status", Tag.TAG_STRING)) {
            return ChunkStatus.byName(chunk.getString("Status"));
        }
        return null;
    }

    /**
     * Requires a stored status of at least FULL.
     */
    static Final finalFromStored(CompoundTag chunk, int minSectionY, int sectionCount) {
        return finalFromStored(chunk, minSectionY, sectionCount, ChunkStatus.FULL);
    }

    // Block states and heightmaps of a saved chunk at or after the given status;
    // null if the status doesn't match or a section fails to decode.
    static Final finalFromStored(CompoundTag chunk, int minSectionY, int sectionCount,
            ChunkStatus from) {
        var status = storedStatus(chunk);
        if (status == null || !status.isOrAfter(from)) {
            return null;
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        var states = (PalettedContainer<BlockState>[]) new PalettedContainer[sectionCount];
        ListTag sections = chunk.getList("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag section = sections.getCompound(i);
            // Index is sectionY minus minSectionY, e.g. with minSectionY -4 the stored section Y 0
            // lands at index 4; out-of-range sections and those without block_states are skipped.
            int index = section.getByte("Y") - minSectionY;
            if (index < 0 || index >= sectionCount || !section.contains("block_states", Tag.TAG_COMPOUND)) {
                continue;
            }
            var decoded = result(BLOCK_STATE_CODEC.parse(
                            NbtOps.INSTANCE, section.getCompound("block_states")))
                    .orElse(null);
            if (decoded == null) {
                // A single section that fails to decode makes the whole chunk yield null instead
                // of leaving a gap.
                return null;
            }
            states[index] = writableCopy(decoded);
        }
        // Sections absent from the tag become empty all-air containers, so every index is
        // non-null.
        for (int i = 0; i < sectionCount; i++) {
            if (states[i] == null) {
                states[i] = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY,
                        Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES);
            }
        }
        // Only heightmaps stored as long arrays are kept; any other type is simply absent from the
        // map.
        var heightmaps = new EnumMap<Heightmap.Types, long[]>(Heightmap.Types.class);
        CompoundTag stored = chunk.getCompound("Heightmaps");
        for (var type : Heightmap.Types.values()) {
            if (stored.contains(type.getSerializationKey(), Tag.TAG_LONG_ARRAY)) {
                heightmaps.put(type, stored.getLongArray(type.getSerializationKey()));
            }
        }
        return new Final(states, heightmaps, new ArrayList<>());
    }

    // Writes that turn the regenerated proto-chunk into a stored CARVERS chunk.
    static List<Write> diffStored(CompoundTag chunk, ProtoChunk regenerated) {
        // Only a stored status of exactly CARVERS yields writes; any other status, a version
        // mismatch or a missing Status gives an empty list.
        if (storedStatus(chunk) != ChunkStatus.CARVERS) {
            return List.of();
        }
        int minX = regenerated.getPos().getMinBlockX();
        int minZ = regenerated.getPos().getMinBlockZ();
        // Block entity tags are indexed by packed block position so that a changed block can carry
        // its stored data; when two share a position, the later one wins.
        var blockEntities = new HashMap<Long, CompoundTag>();
        ListTag entities = chunk.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entity = entities.getCompound(i);
            blockEntities.put(BlockPos.asLong(entity.getInt("x"), entity.getInt("y"), entity.getInt("z")), entity);
        }
        var writes = new ArrayList<Write>();
        LevelChunkSection[] mine = regenerated.getSections();
        ListTag sections = chunk.getList("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag section = sections.getCompound(i);
            int sectionY = section.getByte("Y");
            // The index comes from the regenerated chunk's own height range; sections outside it
            // are skipped, and so are sections that fail to decode, whereas finalFromStored gives
            // up on those.
            int index = regenerated.getSectionIndexFromSectionY(sectionY);
            if (index < 0 || index >= mine.length || !section.contains("block_states", Tag.TAG_COMPOUND)) {
                continue;
            }
            var stored = result(BLOCK_STATE_CODEC.parse(
                    NbtOps.INSTANCE, section.getCompound("block_states"))).orElse(null);
            if (stored == null) {
                continue;
            }
            var generated = mine[index].getStates();
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState after = stored.get(x, y, z);
                        BlockState before = generated.get(x, y, z);
                        // before is the regenerated state and after is the stored one, so applying
                        // the list in order turns the proto-chunk into the stored content.
                        if (after != before) {
                            // sectionY << 4 is the section's bottom block, e.g. section -1 starts
                            // at y -16, to which the local y is added.
                            int bx = minX + x, by = (sectionY << 4) + y, bz = minZ + z;
                            // A lookup happens only for states that have a block entity, and it
                            // may still be null when no tag was stored there.
                            CompoundTag entity = after.hasBlockEntity()
                                    ? blockEntities.get(BlockPos.asLong(bx, by, bz)) : null;
                            writes.add(new Write(bx, by, bz, before, after, entity));
                        }
                    }
                }
            }
        }
        return writes;
    }

    // Copies the non-air states into a fresh container.
    static PalettedContainer<BlockState> writableCopy(PalettedContainer<BlockState> source) {
        BlockState air = Blocks.AIR.defaultBlockState();
        var copy = new PalettedContainer<>(
                Block.BLOCK_STATE_REGISTRY, air, PalettedContainer.Strategy.SECTION_STATES);
        // A false from maybeHas means no non-air state can be present, so the empty copy is
        // returned without reading all 4096 cells.
        if (!source.maybeHas(state -> state != air)) {
            return copy;
        }
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = source.get(x, y, z);
                    if (state != air) {
                        copy.getAndSetUnchecked(x, y, z, state);
                    }
                }
            }
        }
        return copy;
    }

    synchronized Final finalOf(long chunk) {
        return finals.get(chunk);
    }

    /**
     * Looks at the eight surrounding chunks; only neighbours the plan generates count, and the
     * first of those not yet handled returns true.
     */
    synchronized boolean hasUnhandledNeighbor(long chunk, ChunkBatchPlan plan) {
        int x = ChunkPos.getX(chunk), z = ChunkPos.getZ(chunk);
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if ((dx != 0 || dz != 0) && plan.generates(x + dx, z + dz)
                        && !isSet(handled, ChunkPos.asLong(x + dx, z + dz))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finals are dropped once settled, and pending lists are dropped, writes included, for chunks
     * outside the plan whose planned neighbours are all handled.
     */
    synchronized void pruneFinals(ChunkBatchPlan plan) {
        finals.keySet().removeIf(chunk -> settled(chunk, plan));
        pending.keySet().removeIf(chunk -> !plan.generates(ChunkPos.getX(chunk), ChunkPos.getZ(chunk))
                && !hasUnhandledNeighbor(chunk, plan));
    }

    /**
     * Settled means outside the plan or handled, with no planned neighbour still unhandled; e.g. a
     * handled chunk beside one unhandled planned chunk keeps its final.
     */
    private boolean settled(long chunk, ChunkBatchPlan plan) {
        boolean inArea = plan.generates(ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
        return (!inArea || isSet(handled, chunk)) && !hasUnhandledNeighbor(chunk, plan);
    }

    synchronized int keptFinals() {
        return finals.size();
    }

    /**
     * Removes and returns the pending list itself rather than a copy, adding its size to carried;
     * an absent chunk gives an empty list and adds nothing.
     */
    synchronized List<Write> take(long chunk) {
        List<Write> writes = pending.remove(chunk);
        if (writes == null) {
            return List.of();
        }
        carried += writes.size();
        return writes;
    }

    synchronized long carriedForward() {
        return carried;
    }

    synchronized long mergedBack() {
        return mergedBack;
    }

    synchronized int pendingChunks() {
        return pending.size();
    }

    synchronized long joinedExisting() {
        return joinedExisting;
    }

    synchronized long importedWrites() {
        return importedWrites;
    }

    synchronized long borderChunksSaved() {
        return borderChunksSaved;
    }

    // Applies writes to a chunk that is still generating; block entities go in after
    // their block state.
    static void applyToGenerating(ProtoChunk chunk, List<Write> writes) {
        var pos = new BlockPos.MutableBlockPos();
        for (Write write : writes) {
            pos.set(write.x(), write.y(), write.z());
            // Writes apply in list order, so a later write to the same position replaces an
            // earlier one.
            chunk.setBlockState(pos, write.after(), false);
            // Positions holding a non-empty fluid are marked for postprocessing; immutable() is
            // needed because pos is reused on every iteration.
            if (!write.after().getFluidState().isEmpty()) {
                chunk.markPosForPostprocessing(pos.immutable());
            }
            if (write.blockEntity() != null) {
                // The tag is copied so the chunk doesn't share the Write's tag.
                chunk.setBlockEntityNbt(write.blockEntity().copy());
            }
        }
    }

    // Applies writes to a saved chunk tag where the stored state still matches the
    // write's "before"; drops heightmaps kept after worldgen and marks light as off.
    // Returns false when nothing changed.
    static boolean applyToSaved(CompoundTag chunk, List<Write> writes) {
        ListTag sections = chunk.getList("sections", Tag.TAG_COMPOUND);
        var sectionByY = new HashMap<Integer, CompoundTag>();
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag section = sections.getCompound(i);
            // Sections are keyed by their Y byte, and the tags are edited in place.
            sectionByY.put((int) section.getByte("Y"), section);
        }
        var decoded = new HashMap<Integer, PalettedContainer<BlockState>>();
        ListTag blockEntities = chunk.getList("block_entities", Tag.TAG_COMPOUND);
        boolean changed = false;
        for (Write write : writes) {
            // The shift floors negative values, e.g. y -1 falls in section -1.
            int sectionY = write.y() >> 4;
            CompoundTag section = sectionByY.get(sectionY);
            if (section == null || !section.contains("block_states", Tag.TAG_COMPOUND)) {
                continue;
            }
            // A section that decodes is kept and reused by later writes to it; a failed decode
            // leaves no entry, and the write is skipped.
            var states = decoded.computeIfAbsent(sectionY, ignored -> result(BLOCK_STATE_CODEC.parse(
                            NbtOps.INSTANCE, section.getCompound("block_states")))
                    .orElse(null));
            if (states == null) {
                continue;
            }
            int x = write.x() & 15, y = write.y() & 15, z = write.z() & 15;
            // A write applies only while the stored state still equals before; a block holding
            // anything else keeps its value.
            if (states.get(x, y, z) != write.before()) {
                continue;
            }
            states.getAndSetUnchecked(x, y, z, write.after());
            // Every block entity at the position is removed before the write's own tag, if any, is
            // added.
            removeBlockEntity(blockEntities, write.x(), write.y(), write.z());
            if (write.blockEntity() != null) {
                blockEntities.add(write.blockEntity().copy());
            }
            changed = true;
        }
        // When nothing applied, the tag is left untouched, heightmaps and light flag included.
        if (!changed) {
            return false;
        }
        // Every decoded section is re-encoded, including one whose writes all failed the before
        // check; an encode error leaves that section's old tag in place.
        for (var entry : decoded.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            result(BLOCK_STATE_CODEC.encodeStart(NbtOps.INSTANCE, entry.getValue()))
                    .ifPresent(tag -> sectionByY.get(entry.getKey()).put("block_states", tag));
        }
        // put is needed because getList returns a fresh list that isn't attached to the chunk when
        // the key is absent.
        chunk.put("block_entities", blockEntities);
        // getCompound likewise returns a detached compound when Heightmaps is absent, hence the
        // put after editing.
        CompoundTag heightmaps = chunk.getCompound("Heightmaps");
        for (var type : Heightmap.Types.values()) {
            // Heightmap types kept after worldgen are removed from the stored tag, and the chunk
            // is then saved with isLightOn set to false.
            if (type.keepAfterWorldgen()) {
                heightmaps.remove(type.getSerializationKey());
            }
        }
        chunk.put("Heightmaps", heightmaps);
        chunk.putBoolean("isLightOn", false);
        return true;
    }

    // Writes block and sky light layers into the chunk tag. Unless brighterOnly is set,
    // existing layers are removed first; with brighterOnly, stored layers are merged.
    static boolean putLight(CompoundTag chunk, DataLayer[] block, DataLayer[] sky,
            int bottomSection, boolean brighterOnly, boolean litChunk) {
        ListTag sections = chunk.getList("sections", Tag.TAG_COMPOUND);
        var byY = new HashMap<Integer, CompoundTag>();
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag section = sections.getCompound(i);
            byY.put((int) section.getByte("Y"), section);
        }
        boolean changed = false;
        if (!brighterOnly) {
            for (CompoundTag section : byY.values()) {
                if (section.contains("BlockLight")) {
                    section.remove("BlockLight");
                    changed = true;
                }
                if (section.contains("SkyLight")) {
                    section.remove("SkyLight");
                    changed = true;
                }
            }
        }
        // The layer count comes from block, else sky, else zero; when both are given, sky needs at
        // least as many entries as block.
        int count = block != null ? block.length : (sky != null ? sky.length : 0);
        boolean added = false;
        // Layer i belongs to section bottomSection + i, e.g. with bottomSection -5 the first layer
        // goes to section Y -5.
        for (int i = 0; i < count; i++) {
            int before = sections.size();
            changed |= putLayer(sections, byY, bottomSection + i, "BlockLight",
                    block == null ? null : block[i], brighterOnly, false);
            // litChunk acts as keepAbsent for sky light only, so in brighterOnly mode a lit chunk
            // gains no sky layer where none is stored.
            changed |= putLayer(sections, byY, bottomSection + i, "SkyLight",
                    sky == null ? null : sky[i], brighterOnly, litChunk);
            // A section that putLayer appended means the list must be put back, since it may be a
            // fresh one from getList.
            added |= sections.size() != before;
        }
        if (added) {
            chunk.put("sections", sections);
        }
        return changed;
    }

    /**
     * Null or empty layers write nothing. With brighterOnly and a stored array of equal length,
     * GridLight.brighter combines the two, and the result is written only when it differs from the
     * stored bytes.
     */
    private static boolean putLayer(ListTag sections, Map<Integer, CompoundTag> byY, int y,
            String key, DataLayer layer, boolean brighterOnly, boolean keepAbsent) {
        if (layer == null || layer.isEmpty()) {
            return false;
        }
        byte[] ours = layer.getData();
        CompoundTag section = byY.get(y);
        byte[] stored = section == null ? null
                : section.contains(key, Tag.TAG_BYTE_ARRAY) ? section.getByteArray(key) : null;
        if (brighterOnly && stored != null && stored.length == ours.length) {
            byte[] merged = GridLight.brighter(stored, ours);
            if (Arrays.equals(merged, stored)) {
                return false;
            }
            section.putByteArray(key, merged);
            return true;
        }
        // In brighterOnly mode with keepAbsent set, a stored layer that is missing or has a
        // different length is left as it is.
        if (brighterOnly && keepAbsent) {
            return false;
        }
        // A missing section is created with only its Y and registered in byY, so the later sky
        // pass for the same Y reuses it.
        if (section == null) {
            section = new CompoundTag();
            section.putByte("Y", (byte) y);
            sections.add(section);
            byY.put(y, section);
        }
        // Cloned so the tag holds its own array.
        section.putByteArray(key, ours.clone());
        return true;
    }

    /**
     * Keeps a final copy in step with merged-back writes; only writes whose before matches the
     * copy's current state apply, and they are added to merged. Index uses minSection, e.g.
     * minSection -4 and y 5 give index 4.
     */
    private void updateFinal(long chunk, List<Write> writes) {
        Final kept = finals.get(chunk);
        if (kept == null) {
            return;
        }
        PalettedContainer<BlockState>[] states = kept.states();
        for (Write write : writes) {
            int index = (write.y() >> 4) - minSection;
            if (index < 0 || index >= states.length) {
                continue;
            }
            int x = write.x() & 15, y = write.y() & 15, z = write.z() & 15;
            if (states[index].get(x, y, z) == write.before()) {
                states[index].getAndSetUnchecked(x, y, z, write.after());
                kept.merged().add(write);
            }
        }
    }

    /**
     * Scans backwards so removing an entry doesn't shift entries not yet visited; every tag at the
     * position is removed, not only the first.
     */
    private static void removeBlockEntity(ListTag blockEntities, int x, int y, int z) {
        for (int i = blockEntities.size() - 1; i >= 0; i--) {
            CompoundTag entity = blockEntities.getCompound(i);
            if (entity.getInt("x") == x && entity.getInt("y") == y && entity.getInt("z") == z) {
                blockEntities.remove(i);
            }
        }
    }

    /**
     * Writes waiting for each packed chunk position, in the order they are to be applied.
     */
    private final Long2ObjectOpenHashMap<List<Write>> pending = new Long2ObjectOpenHashMap<>();
    /**
     * Region bitsets (see set): handled means processed, written means the saved chunk can take
     * merged writes, and generated means written in this run and not released by keptByServer.
     */
    private final Map<Long, long[]> handled = new HashMap<>();
    private final Map<Long, long[]> written = new HashMap<>();
    private final Map<Long, long[]> generated = new HashMap<>();
    /**
     * states is indexed from minSection, heightmaps holds the stored or copied raw data for each
     * type, and merged lists the writes updateFinal applied.
     */
    record Final(PalettedContainer<BlockState>[] states, Map<Heightmap.Types, long[]> heightmaps,
            List<Write> merged) {}

    private final Map<Long, Final> finals = new HashMap<>();
    private final LongOpenHashSet storedRead = new LongOpenHashSet();
    /**
     * Bottom section index shared by every entry in finals, set by the most recent keepFinal.
     */
    private int minSection;
    /**
     * Counters for carried, merged-back and imported writes and for counted chunks; forgetRun
     * doesn't reset them.
     */
    private long carried;
    private long mergedBack;
    private long joinedExisting;
    private long importedWrites;
    private long borderChunksSaved;
    private long ringChunksSaved;
    private long continuedChunks;
    private long relitChunks;

    // One bit per chunk, grouped into 32x32 regions of 16 longs each.
    private static void set(Map<Long, long[]> bits, long chunk) {
        int x = ChunkPos.getX(chunk), z = ChunkPos.getZ(chunk);
        // index runs 0..1023; index >>> 6 picks one of 16 longs, and the shift uses only the low
        // six bits of index, since Java masks long shift counts. Example: chunk (33, -1) falls in
        // region (1, -1) with index 1*32+31 = 63, so word 0, bit 63.
        int index = (x & 31) * 32 + (z & 31);
        bits.computeIfAbsent(ChunkPos.asLong(x >> 5, z >> 5), ignored -> new long[16])
                [index >>> 6] |= 1L << index;
    }

    /**
     * A region that becomes all zero stays in the map; with no region there is nothing to clear.
     */
    private static void clear(Map<Long, long[]> bits, long chunk) {
        int x = ChunkPos.getX(chunk), z = ChunkPos.getZ(chunk);
        long[] region = bits.get(ChunkPos.asLong(x >> 5, z >> 5));
        int index = (x & 31) * 32 + (z & 31);
        if (region != null) {
            region[index >>> 6] &= ~(1L << index);
        }
    }

    /**
     * A chunk whose region has no array reads as unset.
     */
    private static boolean isSet(Map<Long, long[]> bits, long chunk) {
        int x = ChunkPos.getX(chunk), z = ChunkPos.getZ(chunk);
        long[] region = bits.get(ChunkPos.asLong(x >> 5, z >> 5));
        int index = (x & 31) * 32 + (z & 31);
        return region != null && (region[index >>> 6] & (1L << index)) != 0;
    }
}
