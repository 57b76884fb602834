// Stand-in for Minecraft's RegionFile: only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import com.example.pregen.mixin.RegionFileInvoker;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.BitSet;

import net.minecraft.world.level.ChunkPos;

/**
 * The 32x32 chunks of one region in Anvil layout: a 4 KiB table of where each chunk lies (sector
 * offset in the high 24 bits, sector count in the low 8), a 4 KiB table of write times, then the
 * chunks, each a frame padded to whole 4 KiB sectors: int length (payload + 1), byte compression id
 * ({@link RegionFileVersion}), payload. Implements the mod's invoker itself, as the mixin would
 * make it.
 */
public class RegionFile implements AutoCloseable, RegionFileInvoker {
    private static final int SECTOR_BYTES = 4096;
    private static final int HEADER_SECTORS = 2;

    private final FileChannel file;
    private final boolean sync;
    private final IntBuffer offsets;
    private final IntBuffer timestamps;
    private final ByteBuffer header = ByteBuffer.allocateDirect(HEADER_SECTORS * SECTOR_BYTES);
    private final BitSet usedSectors = new BitSet();

    public RegionFile(Path path, Path folder, boolean sync) throws IOException {
        this.sync = sync;
        this.file = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        this.offsets = header.duplicate().limit(SECTOR_BYTES).slice().asIntBuffer();
        this.timestamps = header.duplicate().position(SECTOR_BYTES).slice().asIntBuffer();
        usedSectors.set(0, HEADER_SECTORS);
        int read = readFully(header, 0L);
        header.clear();
        if (read < header.capacity()) {
            // a new (or cut short) file starts with empty tables
            while (header.hasRemaining()) {
                header.put((byte) 0);
            }
            header.clear();
            file.write(header, 0L);
            header.clear();
        }
        for (int i = 0; i < 1024; i++) {
            int offset = offsets.get(i);
            if (offset != 0) {
                usedSectors.set(offset >>> 8, (offset >>> 8) + (offset & 255));
            }
        }
    }

    /** Reads until the buffer is full or the file ends; returns the bytes read. */
    private int readFully(ByteBuffer into, long position) throws IOException {
        int total = 0;
        while (into.hasRemaining()) {
            int read = file.read(into, position + total);
            if (read < 0) {
                break;
            }
            total += read;
        }
        return total;
    }

    private static int index(ChunkPos pos) {
        return (pos.x & 31) + (pos.z & 31) * 32;
    }

    public synchronized boolean hasChunk(ChunkPos pos) {
        // Minecraft's hasChunk also reads the chunk's frame header and answers false when it is
        // short, empty or of an unknown compression. This stub only checks that the offset is not
        // zero.
        return offsets.get(index(pos)) != 0;
    }

    /** The chunk's payload, decompressed; null when the region holds no data for it. */
    public synchronized DataInputStream getChunkDataInputStream(ChunkPos pos) throws IOException {
        int offset = offsets.get(index(pos));
        if (offset == 0) {
            return null;
        }
        ByteBuffer frame = ByteBuffer.allocate((offset & 255) * SECTOR_BYTES);
        readFully(frame, (long) (offset >>> 8) * SECTOR_BYTES);
        frame.flip();
        if (frame.remaining() < 5) {
            // Minecraft logs a truncated or unreadable chunk and returns null. This stub throws an
            // IOException instead.
            throw new IOException("Chunk " + pos + " header is truncated");
        }
        int length = frame.getInt();
        // Minecraft treats the high bit of this byte as marking a chunk kept in an external file.
        // Here such a byte matches no version and throws.
        RegionFileVersion version = RegionFileVersion.fromId(Byte.toUnsignedInt(frame.get()));
        if (version == null) {
            throw new IOException("Chunk " + pos + " has an unknown compression");
        }
        if (length < 1 || length - 1 > frame.remaining()) {
            throw new IOException("Chunk " + pos + " stream is truncated");
        }
        byte[] payload = new byte[length - 1];
        frame.get(payload);
        return new DataInputStream(version.wrap(new ByteArrayInputStream(payload)));
    }

    /** Stores a whole frame in the first free run of sectors, then frees the chunk's old sectors. */
    protected synchronized void write(ChunkPos pos, ByteBuffer frame) throws IOException {
        int sectors = (frame.remaining() + SECTOR_BYTES - 1) / SECTOR_BYTES;
        // Minecraft stores a chunk needing 256 or more sectors in an external file in the region
        // folder. This stub ignores that folder and throws.
        if (sectors > 255) {
            throw new IOException("Chunk " + pos + " is too large to store (" + frame.remaining() + " bytes)");
        }
        int index = index(pos);
        int old = offsets.get(index);
        int start = HEADER_SECTORS;
        while (true) {
            start = usedSectors.nextClearBit(start);
            int used = usedSectors.nextSetBit(start);
            if (used < 0 || used - start >= sectors) {
                break;
            }
            start = used;
        }
        ByteBuffer padded = ByteBuffer.allocate(sectors * SECTOR_BYTES);
        padded.put(frame.duplicate());
        padded.clear();
        file.write(padded, (long) start * SECTOR_BYTES);
        usedSectors.set(start, start + sectors);
        offsets.put(index, start << 8 | sectors);
        timestamps.put(index, (int) (System.currentTimeMillis() / 1000L));
        header.clear();
        file.write(header, 0L);
        header.clear();
        if (old != 0) {
            usedSectors.clear(old >>> 8, (old >>> 8) + (old & 255));
        }
        if (sync) {
            file.force(true);
        }
    }

    @Override
    public void pregen$write(ChunkPos pos, ByteBuffer frame) throws IOException {
        write(pos, frame);
    }

    public synchronized void flush() throws IOException {
        file.force(true);
    }

    @Override
    public synchronized void close() throws IOException {
        try {
            file.force(true);
        } finally {
            file.close();
        }
    }
}
