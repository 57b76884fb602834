/*
 * Holds the run settings. load starts from the field defaults and applies each readable key=value
 * line of the config file in order, so a repeated key ends with its last valid value. set rewrites
 * one key in the file without touching other lines. The static heap helpers estimate a batch
 * grid's memory at a fixed cost per chunk, and fitBatchToHeap and overlapFits use that estimate to
 * size batches against the free heap.
 */
package com.example.pregen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The settings in config/ultrafastpregen.conf: one {@code key=value} per line, {@code #} starts a
 * comment line. A missing file or key keeps the default; a line that cannot be read is skipped with
 * a warning, and that key keeps its default.
 */
final class PreGenConfig {
    static final String FILE_NAME = "ultrafastpregen.conf";

    /**
     * Estimated heap one grid chunk takes once generated: its block and biome sections, its light,
     * heightmaps and structure data, and its encoded frame. Kept on the high side so a batch that
     * "fits" does not run the server out of memory.
     */
    static final long BYTES_PER_GRID_CHUNK = 256L * 1024L;

    /** How far a run generates each chunk; the rest is done by Minecraft when the chunk is first loaded. */
    enum Depth { FULL, FEATURES, TERRAIN }

    // batch_size: the side of one batch tile in blocks
    int batchSizeBlocks = 1024;
    // threads: a count, or "max" for one per CPU
    int threads = Runtime.getRuntime().availableProcessors();
    /**
     * True when threads came from the CPU count, by default or through "max", and false once an
     * explicit number is set.
     */
    boolean threadsFromCpuCount = true;
    // parallel_features: "always" places features in parallel on every batch, "auto" where it is safe
    boolean alwaysParallelFeatures = false;
    boolean skipExistingChunks = true;
    boolean resumeAfterRestart = true;
    Depth depth = Depth.FULL;
    // Not in the file: fixed for every run.
    boolean terrainPipeline = true;
    boolean parallelSteps = true;
    boolean releaseMemoryEachBatch = false;

    /** The settings from ultrafastpregen.conf in the config folder; defaults where there is none. */
    static PreGenConfig load() {
        PreGenConfig config = new PreGenConfig();
        Path dir = PreGenMod.configDirectory;
        // With no known config folder, every field keeps its default.
        if (dir == null) return config;
        Path file = dir.resolve(FILE_NAME);
        // A missing file, or a path that is not a regular file, gives the defaults without any
        // warning.
        if (!Files.isRegularFile(file)) return config;
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException failure) {
            PreGenMod.LOGGER.warn("[PreGen] Could not read {}; using the default settings", file, failure);
            return config;
        }
        for (int i = 0; i < lines.size(); i++) {
            // Trimming first lets an indented "#" still mark a comment line.
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int eq = line.indexOf('=');
            // Key and value are trimmed separately. A line with no '=' or one that apply rejects
            // is logged with a 1-based line number, and settings already applied stay in effect.
            if (eq < 0 || !config.apply(line.substring(0, eq).trim(), line.substring(eq + 1).trim())) {
                PreGenMod.LOGGER.warn("[PreGen] {} line {} is not a setting and is skipped: {}",
                        FILE_NAME, i + 1, line);
            }
        }
        return config;
    }

    /** Reads one setting; false when the key is unknown or the value does not fit it. */
    private boolean apply(String key, String value) {
        // Only the value is lowercased, so "MAX" or "True" are accepted but keys must match
        // exactly.
        String v = value.toLowerCase(Locale.ROOT);
        switch (key) {
            case "batch_size" -> {
                // The range /pregen set batch_size accepts.
                Integer blocks = parse(v, 512, 10000);
                if (blocks == null) return false;
                batchSizeBlocks = blocks;
            }
            case "threads" -> {
                if (v.equals("max")) {
                    // "max" reads the CPU count again at load time, in place of the count taken
                    // when the object was built.
                    threads = Runtime.getRuntime().availableProcessors();
                    threadsFromCpuCount = true;
                } else {
                    Integer count = parse(v, 1, 128);
                    if (count == null) return false;
                    threads = count;
                    threadsFromCpuCount = false;
                }
            }
            case "parallel_features" -> {
                if (!v.equals("auto") && !v.equals("always")) return false;
                alwaysParallelFeatures = v.equals("always");
            }
            case "skip_existing_chunks" -> {
                Boolean keep = bool(v);
                if (keep == null) return false;
                skipExistingChunks = keep;
            }
            case "resume_after_restart" -> {
                Boolean resume = bool(v);
                if (resume == null) return false;
                resumeAfterRestart = resume;
            }
            case "depth" -> {
                switch (v) {
                    case "full" -> depth = Depth.FULL;
                    case "features" -> depth = Depth.FEATURES;
                    case "terrain" -> depth = Depth.TERRAIN;
                    default -> { return false; }
                }
            }
            // Unknown keys are rejected and logged by load like malformed lines.
            default -> { return false; }
        }
        return true;
    }

    private static Integer parse(String value, int min, int max) {
        try {
            int n = Integer.parseInt(value);
            // A number out of range is rejected the same way as text that is not a number. For
            // example, batch_size=256 returns null because it is below 512.
            return n >= min && n <= max ? n : null;
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }

    private static Boolean bool(String value) {
        // Only the exact words true and false count after lowercasing; "yes" or "1" are rejected.
        return value.equals("true") ? Boolean.TRUE : value.equals("false") ? Boolean.FALSE : null;
    }

    /**
     * Writes {@code key=value} to ultrafastpregen.conf in {@code dir}: in place of the key's line
     * when there is one (a repeated key's later lines are dropped), at the end otherwise.
     */
    static void set(Path dir, String key, String value) throws IOException {
        if (dir == null) throw new IOException("The config folder is not known yet");
        Path file = dir.resolve(FILE_NAME);
        List<String> lines = Files.isRegularFile(file)
                ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<>();
        List<String> out = new ArrayList<>(lines.size() + 1);
        boolean written = false;
        for (String line : lines) {
            int eq = line.indexOf('=');
            // A line matches when its trimmed text before the first '=' equals the key. Comment
            // lines are never matched, even when they look like key=value.
            boolean same = !line.trim().startsWith("#") && eq >= 0 && line.substring(0, eq).trim().equals(key);
            if (!same) {
                out.add(line);
            } else if (!written) {
                // The first matching line is replaced where it stands, keeping the file's order;
                // later matches fall through and are dropped.
                out.add(key + "=" + value);
                written = true;
            }
        }
        if (!written) out.add(key + "=" + value);
        // Creating the folder first lets the write succeed on a fresh install. Files.write then
        // creates or truncates the file.
        Files.createDirectories(dir);
        Files.write(file, out, StandardCharsets.UTF_8);
    }

    /** Heap the JVM can still hand out: the maximum less what is in use now. */
    static long freeHeapBytes() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free. For example, max 8 GiB, total 4 GiB and free 1 GiB give 8
        // - 3 = 5 GiB still available.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * Estimated heap of the grid for one batch: InMemoryChunkGrid holds the batch's chunks and a
     * ring of PADDING chunks around them, (batch/16 + 2*PADDING)^2 chunks.
     */
    static long gridBytes(int batchBlocks) {
        // Blocks round up to whole chunks, so 1000 blocks become 63 chunks per side. The 2L keeps
        // the arithmetic in long so the product cannot overflow an int.
        long side = (batchBlocks + 15) / 16 + 2L * InMemoryChunkGrid.PADDING;
        // For example, a side of 64 chunks costs 64 * 64 * 256 KiB = 1 GiB.
        return side * side * BYTES_PER_GRID_CHUNK;
    }

    /**
     * The batch size to use: {@code wanted} when its grid fits in the free heap, else the largest
     * chunk-aligned size below it that fits (one chunk at least, however little is free).
     */
    static int fitBatchToHeap(int wanted, long freeHeap) {
        if (gridBytes(wanted) <= freeHeap) return wanted;
        // Candidates are whole chunks: 1000 rounds down to 992, and anything under 16 becomes 16.
        int batch = Math.max(16, wanted / 16 * 16);
        // The loop steps down one chunk at a time and stops at 16 even if that still does not fit,
        // so the result is never below 16.
        while (batch > 16 && gridBytes(batch) > freeHeap) {
            batch -= 16;
        }
        return batch;
    }

    /** Overlapping batches hold two grids at once, so both must fit in the free heap. */
    static boolean overlapFits(int batch, long freeHeap) {
        // Doubling one grid's estimate models the two batches held at the same time.
        return 2 * gridBytes(batch) <= freeHeap;
    }
}
