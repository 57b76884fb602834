/*
 * Snapshots the noise biomes around one chunk so surface work can look up and test biomes without
 * asking the BiomeManager per block. beginSurface stores a manager and chunk in a thread-local
 * slot; forContext, on the same thread and for the same chunk, consumes it once and builds the
 * snapshot, and endSurface clears it. apply mirrors the biome zoom over the snapshot, falling back
 * to the manager outside it, and decide tests the distinct biomes found.
 */
package com.example.pregen.terrain;

import com.example.pregen.mixin.BiomeManagerAccessor;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class SurfaceBiomes implements Function<BlockPos, Holder<Biome>> {

    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.surfaceShortcuts", "true"));

    public static final LongAdder READ_CHUNKS = new LongAdder();

    private static final ThreadLocal<Pending> PENDING = ThreadLocal.withInitial(Pending::new);

    private static final class Pending {
        BiomeManager manager;
        ChunkAccess chunk;
    }

    public static void beginSurface(BiomeManager manager, ChunkAccess chunk) {
        Pending pending = PENDING.get();
        pending.manager = manager;
        pending.chunk = chunk;
    }

    public static void endSurface() {
        Pending pending = PENDING.get();
        pending.manager = null;
        pending.chunk = null;
    }

    public static SurfaceBiomes forContext(ChunkAccess chunk) {
        Pending pending = PENDING.get();
        BiomeManager manager = pending.manager;
        // Only the chunk begun on this thread is served, and the slot is cleared so a second call
        // returns null.
        if (manager == null || pending.chunk != chunk) return null;
        pending.manager = null;
        pending.chunk = null;

        SurfaceBiomes scope = new SurfaceBiomes();
        return scope.read(manager, chunk) ? scope : null;
    }

    /**
     * Each layer is 6 by 6 cells: the chunk's four per axis plus one on each side.
     */
    private static final int ROW = 6;
    private static final int LAYER = ROW * ROW;

    private BiomeManager manager;
    private long zoomSeed;

    private int originX, originY, originZ, layers;

    private Holder<Biome>[] cells;

    private Holder<Biome>[] biomes = new Holder[8];
    private int biomeCount;
    /**
     * Set when the snapshot holds one biome; apply then returns it for every position.
     */
    private Holder<Biome> single;

    private SurfaceBiomes() {}

    private boolean read(BiomeManager current, ChunkAccess chunk) {
        BiomeManagerAccessor access = (BiomeManagerAccessor) current;
        if (!(access.pregen$getNoiseBiomeSource() instanceof BiomeChunkSource source)) return false;
        ChunkPos pos = chunk.getPos();
        int minBuildHeight = chunk.getMinBuildHeight();
        int maxBuildHeight = minBuildHeight + chunk.getHeight() - 1;

        // Example: chunk x = 2 gives originX = 7, so columns 7 to 12 span cell 7 of chunk 1, cells
        // 8 to 11 of chunk 2 and cell 12 of chunk 3.
        originX = (pos.x << 2) - 1;
        originZ = (pos.z << 2) - 1;
        // With build heights -64 to 319 this gives originY = -17 and layers = 79 + 2 + 17 = 98,
        // covering cells -17 to 80, so block y 319 (cell 79) still has its y + 1 corner.
        originY = (minBuildHeight - 2) >> 2;
        layers = ((maxBuildHeight - 2) >> 2) + 2 - originY;

        ChunkAccess[] chunks = new ChunkAccess[9];
        try {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    ChunkAccess biomeChunk = source.pregen$getBiomeChunk(pos.x + dx, pos.z + dz);
                    // A missing neighbour biome chunk, or any exception while reading, abandons
                    // the snapshot.
                    if (biomeChunk == null) return false;
                    chunks[(dz + 1) * 3 + (dx + 1)] = biomeChunk;
                }
            }

            Holder<Biome>[] cells = new Holder[LAYER * layers];
            this.cells = cells;
            Holder<Biome> previous = null;
            int index = 0;
            for (int layer = 0; layer < layers; layer++) {
                int absoluteY = originY + layer;
                for (int row = 0; row < ROW; row++) {

                    int absoluteZ = originZ + row;
                    // Edge rows and columns come from the neighbouring chunks, the middle four
                    // from the chunk itself.
                    int chunkRow = (row == 0 ? 0 : row == ROW - 1 ? 2 : 1) * 3;
                    for (int col = 0; col < ROW; col++) {
                        ChunkAccess owner = chunks[chunkRow + (col == 0 ? 0 : col == ROW - 1 ? 2 : 1)];

                        Holder<Biome> biome = owner.getNoiseBiome(originX + col, absoluteY, absoluteZ);
                        cells[index++] = biome;

                        if (biome != previous) {
                            addBiome(biome);
                            previous = biome;
                        }
                    }
                }
            }
        } catch (RuntimeException missing) {
            return false;
        }
        this.manager = current;
        this.zoomSeed = access.pregen$getBiomeZoomSeed();
        this.single = biomeCount == 1 ? biomes[0] : null;
        READ_CHUNKS.increment();
        return true;
    }

    private void addBiome(Holder<Biome> biome) {
        for (int i = 0; i < biomeCount; i++) if (biomes[i] == biome) return;
        if (biomeCount == biomes.length) biomes = Arrays.copyOf(biomes, biomeCount * 2);
        biomes[biomeCount++] = biome;
    }

    public int decide(SurfaceRulePruning.BiomeTest test) {
        boolean any = false, all = true;
        for (int i = 0; i < biomeCount; i++) {
            if (test.pregen$matches(biomes[i])) any = true; else all = false;
        }
        // 1 when every distinct biome matches, 0 when only some do, -1 when none.
        return all ? 1 : any ? 0 : -1;
    }

    @Override
    public Holder<Biome> apply(BlockPos pos) {
        Holder<Biome> only = single;
        if (only != null) return only;

        int quartX = pos.getX() - 2;
        int quartY = pos.getY() - 2;
        int quartZ = pos.getZ() - 2;

        int cellX = quartX >> 2;
        int cellY = quartY >> 2;
        int cellZ = quartZ >> 2;

        int x = cellX - originX;
        int y = cellY - originY;
        int z = cellZ - originZ;
        // The x + 1, z + 1 and y + 1 corners are read, hence the ROW - 1 and layers - 1 limits;
        // blocks 32 to 47 of chunk 2 give x = 0 to 4, all inside.
        if (x < 0 || x >= ROW - 1 || z < 0 || z >= ROW - 1 || y < 0 || y >= layers - 1) {

            return manager.getBiome(pos);
        }
        Holder<Biome>[] cells = this.cells;
        int base = (y * ROW + z) * ROW + x;
        Holder<Biome> corner = cells[base];
        // When all eight corners hold the same holder the zoom can only pick it, so the distance
        // calculation is skipped.
        if (corner == cells[base + 1] && corner == cells[base + ROW]
                && corner == cells[base + ROW + 1] && corner == cells[base + LAYER]
                && corner == cells[base + LAYER + 1] && corner == cells[base + LAYER + ROW]
                && corner == cells[base + LAYER + ROW + 1]) return corner;

        int nearest = nearestCorner(zoomSeed, quartX, quartY, quartZ);
        // Bit 4 adds 1 for x, bit 2 one LAYER for y and bit 1 one ROW for z, matching the cells
        // layout.
        return cells[base + ((nearest & 4) == 0 ? 0 : 1)
                + ((nearest & 2) == 0 ? 0 : LAYER)
                + ((nearest & 1) == 0 ? 0 : ROW)];
    }

    /**
     * Of the eight noise cells around a quart position, the one the biome zoom picks: bit 4 of the
     * result selects x + 1, bit 2 y + 1, bit 1 z + 1.
     */
    static int nearestCorner(long zoomSeed, int quartX, int quartY, int quartZ) {
        int cellX = quartX >> 2;
        int cellY = quartY >> 2;
        int cellZ = quartZ >> 2;
        // Fractions within the cell: quartX = -3 gives cellX = -1 and dx = 0.25.
        double dx = (quartX & 3) / 4.0;
        double dy = (quartY & 3) / 4.0;
        double dz = (quartZ & 3) / 4.0;
        int nearest = 0;
        double contribution = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            boolean lowX = (i & 4) == 0;
            boolean lowY = (i & 2) == 0;
            boolean lowZ = (i & 1) == 0;
            // Upper corners are measured with d - 1, the position relative to the next cell.
            double distance = BiomeManagerAccessor.pregen$fiddledDistance(
                    zoomSeed,
                    lowX ? cellX : cellX + 1,
                    lowY ? cellY : cellY + 1,
                    lowZ ? cellZ : cellZ + 1,
                    lowX ? dx : dx - 1,
                    lowY ? dy : dy - 1,
                    lowZ ? dz : dz - 1);
            // Strict comparison keeps the lowest index on ties.
            if (contribution > distance) {
                nearest = i;
                contribution = distance;
            }
        }
        return nearest;
    }
}
