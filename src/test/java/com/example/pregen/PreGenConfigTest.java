package com.example.pregen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /pregen set and config/ultrafastpregen.conf; the heap rules a start applies to the batch size. */
class PreGenConfigTest extends OnStandInServer {
    /**
     * One gibibyte (2^30 bytes), used to state the heap sizes given to fitBatchToHeap and
     * overlapFits.
     */
    private static final long GIB = 1L << 30;

    static Path file;

    @BeforeAll
    static void configFile() {
        file = game.resolve("config").resolve("ultrafastpregen.conf");
    }

    /** What the server logged while it ran {@code line}. */
    private static String logOf(String line) {
        // The real stream is kept so the finally block can put it back; otherwise everything later
        // tests log would land in this buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each printed line reach the buffer before it is read; UTF-8 matches the
        // decoding on return.
        System.setErr(new PrintStream(log, true, UTF_8));
        try {
            server.run(line);
        } finally {
            System.setErr(err);
        }
        return log.toString(UTF_8);
    }

    @Test
    void setWritesTheFileAndTheNextStartUsesIt() throws Exception {
        // With no file, the first bare /pregen set shows the defaults.
        Files.deleteIfExists(file);
        // The default thread count is reported as the runtime's processor count, so the expected
        // text is built from it rather than fixed.
        int cpus = Runtime.getRuntime().availableProcessors();
        assertTrue(server.run("/pregen set").get(0).startsWith("§a[PreGen] batch_size=1024 | threads=max (" + cpus
                + ") | parallel_features=auto | skip_existing_chunks=true | resume_after_restart=true | depth=full "));

        assertEquals(List.of("§a[PreGen] batch_size=600 saved in config/ultrafastpregen.conf §7(used from the next /pregen start)"),
                server.run("/pregen set batch_size 600"));
        server.run("/pregen set threads 1");
        server.run("/pregen set skip_existing_chunks false");
        server.run("/pregen set depth terrain");
        server.run("/pregen set batch_size 512");
        // Only keys that were set appear, in first-write order: batch_size was set first (600) and
        // again last (512), so it keeps the first line and holds 512.
        assertEquals(List.of("batch_size=512", "threads=1", "skip_existing_chunks=false", "depth=terrain"),
                Files.readAllLines(file, UTF_8));
        // A set with a key but no value still prints the whole settings line, now with the saved
        // values.
        assertTrue(server.run("/pregen set depth").get(0).startsWith("§a[PreGen] batch_size=512 | threads=1 | "
                + "parallel_features=auto | skip_existing_chunks=false | resume_after_restart=true | depth=terrain "));
        PreGenConfig read = PreGenConfig.load();
        // threadsFromCpuCount becomes false once threads has been given a number.
        assertEquals(List.of(512, 1, false, false, PreGenConfig.Depth.TERRAIN),
                List.of(read.batchSizeBlocks, read.threads, read.threadsFromCpuCount, read.skipExistingChunks, read.depth));

        // A 16-block radius keeps the run small; the start's log line shows the batch and thread
        // count it read from the file.
        server.run("/pregen radius 16");
        String log = logOf("/pregen start");
        assertTrue(log.contains("| Batch: 512 x 512 blocks | Threads: 1 |"), log);
        assertTrue(log.contains("| Depth: terrain "), log);
        // The run must end before the test returns, because other tests start runs of their own.
        assertTrue(PregenRuns.current().awaitEnd(60));
    }

    /** A line that cannot be read is skipped with a warning; the other lines still count. */
    @Test
    void badLinesAreSkipped() throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, List.of("# settings", "threads=lots", " batch_size = 700 ", "nonsense", "depth=deep",
                "batch_size=100"), UTF_8);
        // A bare set reads the file, so the skipped lines are logged with their 1-based line
        // numbers.
        String log = logOf("/pregen set");
        assertTrue(log.contains("ultrafastpregen.conf line 2 is not a setting and is skipped: threads=lots"), log);
        assertTrue(log.contains("line 4 is not a setting and is skipped: nonsense"), log);
        PreGenConfig read = PreGenConfig.load();
        assertEquals(List.of(700, true, PreGenConfig.Depth.FULL),
                List.of(read.batchSizeBlocks, read.threadsFromCpuCount, read.depth));

        // /pregen set writes in place of the key's line and keeps the others.
        server.run("/pregen set threads 3");
        assertEquals(List.of("# settings", "threads=3", " batch_size = 700 ", "nonsense", "depth=deep",
                "batch_size=100"), Files.readAllLines(file, UTF_8));
        assertEquals(3, PreGenConfig.load().threads);
    }

    @Test
    void batchSizeFitsTheHeap() {
        // Large heap: the wanted size, and room for two overlapping batches.
        assertEquals(1024, PreGenConfig.fitBatchToHeap(1024, 8 * GIB));
        assertEquals(1000, PreGenConfig.fitBatchToHeap(1000, 8 * GIB));
        assertTrue(PreGenConfig.overlapFits(1024, 4 * GIB));
        // 1 GiB holds a grid of 64 x 64 chunks of 256 KiB: 46 chunks and the padding ring of 9 each side.
        assertEquals(736, PreGenConfig.fitBatchToHeap(1024, GIB));
        // Under 1 GiB every wanted size of 736 or more gives the same 736 (46 chunks x 16 blocks).
        assertEquals(736, PreGenConfig.fitBatchToHeap(1000, GIB));
        assertEquals(736, PreGenConfig.fitBatchToHeap(736, GIB));
        // At 2 GiB two overlapping 736-block batches fit, but 752 (one chunk wider) does not, and
        // 1024 still does not fit at 3 GiB.
        assertTrue(PreGenConfig.overlapFits(736, 2 * GIB));
        assertFalse(PreGenConfig.overlapFits(752, 2 * GIB));
        assertFalse(PreGenConfig.overlapFits(1024, 3 * GIB));
        // Whatever little is free, one chunk.
        assertEquals(16, PreGenConfig.fitBatchToHeap(1024, 0));
    }
}
