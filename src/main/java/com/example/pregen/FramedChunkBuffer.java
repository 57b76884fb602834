/*
 * Buffers one chunk frame in memory. Every written byte lands after a five-byte gap reserved for
 * the header. The array grows as writes need it, and frame() fills in the header only once all the
 * payload is in.
 */
package com.example.pregen;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Collects one chunk's compressed data behind room for its region-file header, so the frame is
 * ready to store without another copy: int length (payload + 1), byte compression id, payload,
 * as {@link WorldChunkIO#encode} builds it. Read {@link #frame()} after the compressing stream
 * written through it is closed.
 */
final class FramedChunkBuffer extends OutputStream {
    private static final int HEADER = 5;

    private final int compressionId;
    private byte[] bytes = new byte[8192];
    /**
     * The write position starts past the header gap, so the first payload byte lands at index 5.
     */
    private int size = HEADER;

    FramedChunkBuffer(int compressionId) {
        this.compressionId = compressionId;
    }

    @Override
    public void write(int b) {
        ensure(1);
        bytes[size++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, bytes, size, len);
        size += len;
    }

    private void ensure(int more) {
        if (size + more > bytes.length) {
            // Growth takes the larger of doubling and the exact need. For example, with size 8190
            // and a 10000-byte write, max(16384, 18190) gives 18190.
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, size + more));
        }
    }

    /** The whole frame, from position 0 to its end. */
    ByteBuffer frame() {
        ByteBuffer frame = ByteBuffer.wrap(bytes, 0, size);
        // Absolute puts leave the buffer's position at 0 and its limit at size, and the array is
        // wrapped rather than copied. For example, size 105 means 100 payload bytes, so the length
        // written is 101.
        frame.putInt(0, size - HEADER + 1).put(4, (byte) compressionId);
        return frame;
    }
}
