// Stand-in for Minecraft's RegionFileStorage: only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import com.example.pregen.mixin.RegionFileStorageAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

/**
 * The region files of one folder ({@code r.<x>.<z>.mca}), at most 256 kept open, most recently used
 * first. Implements the mod's accessor itself, as the mixin would make it.
 */
public class RegionFileStorage implements AutoCloseable, RegionFileStorageAccessor {
    private static final int MAX_CACHE_SIZE = 256;

    private final Long2ObjectLinkedOpenHashMap<RegionFile> regionCache = new Long2ObjectLinkedOpenHashMap<>();
    private final Path folder;
    private final boolean sync;

    public RegionFileStorage(Path folder, boolean sync) {
        this.folder = folder;
        this.sync = sync;
    }

    /** The region file holding the chunk, opened (and made, when missing) on first use. */
    private RegionFile getRegionFile(ChunkPos pos) throws IOException {
        long key = ChunkPos.asLong(pos.getRegionX(), pos.getRegionZ());
        RegionFile cached = regionCache.getAndMoveToFirst(key);
        if (cached != null) {
            return cached;
        }
        if (regionCache.size() >= MAX_CACHE_SIZE) {
            regionCache.removeLast().close();
        }
        Files.createDirectories(folder);
        RegionFile file = new RegionFile(folder.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca"), folder, sync);
        regionCache.putAndMoveToFirst(key, file);
        return file;
    }

    public CompoundTag read(ChunkPos pos) throws IOException {
        try (DataInputStream in = getRegionFile(pos).getChunkDataInputStream(pos)) {
            return in == null ? null : NbtIo.read(in);
        }
    }

    /** Stores the tag deflate-compressed. */
    public void write(ChunkPos pos, CompoundTag tag) throws IOException {
        RegionFileVersion version = RegionFileVersion.VERSION_DEFLATE;
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(version.wrap(payload))) {
            // Minecraft's RegionFileStorage treats a null tag as clearing the chunk. This stub
            // passes it straight to NbtIo.write.
            NbtIo.write(tag, out);
        }
        ByteBuffer frame = ByteBuffer.allocate(5 + payload.size());
        frame.putInt(payload.size() + 1).put((byte) version.getId()).put(payload.toByteArray()).flip();
        getRegionFile(pos).write(pos, frame);
    }

    public void flush() throws IOException {
        for (RegionFile file : regionCache.values()) {
            file.flush();
        }
    }

    @Override
    public void close() throws IOException {
        IOException failed = null;
        for (RegionFile file : regionCache.values()) {
            try {
                file.close();
            } catch (IOException e) {
                failed = e;
            }
        }
        regionCache.clear();
        if (failed != null) {
            throw failed;
        }
    }

    @Override
    public Path pregen$getFolder() {
        return folder;
    }

    @Override
    public RegionFile pregen$getRegionFile(ChunkPos pos) throws IOException {
        return getRegionFile(pos);
    }

    @Override
    public Long2ObjectLinkedOpenHashMap<RegionFile> pregen$getRegionCache() {
        return regionCache;
    }
}
