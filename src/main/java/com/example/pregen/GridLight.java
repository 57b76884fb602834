package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Computes the sky and block light of a grid of proto chunks in tiles that run in
 * parallel. Each tile's engine also sees a one-chunk ring around the tile, so light
 * crosses tile borders.
 */
final class GridLight {
    /** Parallel lighting; on unless the fastpregen.parallelLight system property says false. */
    static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.parallelLight", "true"));

    /** Read from the fastpregen.lightPerChunk system property; on by default. */
    static volatile boolean oneTaskPerChunk = Boolean.parseBoolean(System.getProperty("fastpregen.lightPerChunk", "true"));

    /** Edge length of a tile, in chunks; at least 2. */
    private static final int TILE = Math.max(2, Integer.getInteger("fastpregen.lightTile", 8));

    /** One chunk's light: its block layers and its sky layers, section by section. */
    record ChunkLight(ProtoChunk chunk, DataLayer[] block, DataLayer[] sky) {}

    /**
     * What a lighting pass produces. {@code lit} is the light of every chunk that is not
     * dark. {@code reached} is the light of the requested chunks, keyed by chunk position,
     * taking the brighter cell where several tiles reach one chunk.
     */
    record Result(List<ChunkLight> lit, Map<Long, ChunkLight> reached) {}

    private GridLight() {}

    /**
     * Lights the area with no dark chunks and returns only the lit chunks.
     */
    static List<ChunkLight> compute(
            ServerLevel level,
            Long2ObjectMap<ProtoChunk> chunks,
            int minX,
            int minZ,
            int maxX,
            int maxZ,
            ExecutorService pool) {
        return compute(level, chunks, LongSets.EMPTY_SET, LongSets.EMPTY_SET, minX, minZ, maxX, maxZ, pool).lit();
    }

    /**
     * Cut into tiles; initialize the light sources of every chunk, then light each tile in
     * its own engine together with a one-chunk ring around it, running the tiles concurrently.
     *
     * <p>{@code dark}: chunks whose sources are not propagated and whose light is not
     * returned in {@code lit}. {@code reached}: chunks whose light is returned from every
     * tile whose engine holds them.
     */
    static Result compute(
            ServerLevel level,
            Long2ObjectMap<ProtoChunk> chunks,
            LongSet dark,
            LongSet reached,
            int minX,
            int minZ,
            int maxX,
            int maxZ,
            ExecutorService pool) {
        // The area, cut into tiles of at most TILE by TILE chunks.
        var tiles = new ArrayList<int[]>();
        // Tile bounds are inclusive, and the last row and column are clipped to the area. For
        // example, minX=0, maxX=19 and TILE=8 give the x ranges 0-7, 8-15 and 16-19.
        for (int z = minZ; z <= maxZ; z += TILE) {
            for (int x = minX; x <= maxX; x += TILE) {
                tiles.add(new int[] {x, z, Math.min(x + TILE - 1, maxX), Math.min(z + TILE - 1, maxZ)});
            }
        }
        // Every chunk's light sources are initialized before any tile is lit.
        var sources = new ArrayList<CompletableFuture<?>>(tiles.size());
        for (int[] tile : tiles) {
            // The tiles do not overlap and the ring here is 0, so each chunk's sources are
            // initialized exactly once. The join below must finish first because every lighting
            // window also reads ring chunks that belong to neighbouring tiles.
            sources.add(CompletableFuture.runAsync(
                    () -> forEach(chunks, tile, 0, ChunkAccess::initializeLightSources), pool));
        }
        CompletableFuture.allOf(sources.toArray(CompletableFuture[]::new)).join();
        var lit = new ArrayList<CompletableFuture<TileLight>>(tiles.size());
        for (int[] tile : tiles) {
            // A tile whose chunks are all dark gets no task.
            var any = new boolean[1];
            // Only the tile's own chunks are checked. A reached chunk inside a skipped tile is
            // reported only if a neighbour's ring covers it.
            forEach(chunks, tile, 0, chunk -> any[0] |= !dark.contains(chunk.getPos().toLong()));
            if (any[0]) {
                lit.add(CompletableFuture.supplyAsync(
                        () -> lightWindow(level, chunks, tile, dark, reached), pool));
            }
        }

        var result = new ArrayList<ChunkLight>(chunks.size());
        var into = new HashMap<Long, ChunkLight>();
        // The joins run in tile order, so lit keeps that order, and a failed tile rethrows here as
        // a CompletionException.
        for (var tile : lit) {
            var light = tile.join();
            result.addAll(light.lit());
            // Where several tiles reach one chunk, keep the brighter of their readings.
            for (var one : light.reached()) {
                into.merge(one.chunk().getPos().toLong(), one, GridLight::brighter);
            }
        }
        return new Result(result, into);
    }

    /** What one tile lit: its own chunks, and the reached chunks its engine held. */
    private record TileLight(List<ChunkLight> lit, List<ChunkLight> reached) {}

    /** Walk the chunks of a tile (with its borders extended by {@code ring}). */
    private static void forEach(
            Long2ObjectMap<ProtoChunk> chunks, int[] tile, int ring, Consumer<ProtoChunk> action) {
        for (int z = tile[1] - ring; z <= tile[3] + ring; z++) {
            for (int x = tile[0] - ring; x <= tile[2] + ring; x++) {
                var chunk = chunks.get(ChunkPos.asLong(x, z));
                if (chunk != null) {
                    action.accept(chunk);
                }
            }
        }
    }

    /**
     * Light one tile in its own engine, which sees the tile and the one-chunk ring around it.
     */
    private static TileLight lightWindow(
            ServerLevel level,
            Long2ObjectMap<ProtoChunk> chunks,
            int[] tile,
            LongSet dark,
            LongSet reached) {
        // The window is one chunk larger on each side. The getter answers null outside it, so
        // light stops at the ring.
        int minX = tile[0] - 1;
        int minZ = tile[1] - 1;
        int maxX = tile[2] + 1;
        int maxZ = tile[3] + 1;
        var engine = new LevelLightEngine(
                new LightChunkGetter() {
                    @Override
                    public LightChunk getChunkForLighting(int x, int z) {
                        return x >= minX && x <= maxX && z >= minZ && z <= maxZ
                                ? chunks.get(ChunkPos.asLong(x, z))
                                : null;
                    }

                    @Override
                    public BlockGetter getLevel() {
                        return level;
                    }
                },
                true, // block light
                level.dimensionType().hasSkyLight() // sky light
                );

        // Tell the engine which sections of the tile and its ring hold blocks.
        var area = new ArrayList<ProtoChunk>();
        forEach(chunks, tile, 1, area::add);
        for (var chunk : area) {
            var sections = chunk.getSections();
            for (int i = 0; i < chunk.getSectionsCount(); i++) {
                // Only sections holding blocks are marked as not empty, and all-air sections keep
                // the engine's default.
                if (!sections[i].hasOnlyAir()) {
                    engine.updateSectionStatus(
                            SectionPos.of(chunk.getPos(), level.getSectionYFromSectionIndex(i)), false);
                }
            }
        }
        // The section statuses are applied before any chunk's light is set up or propagated.
        runUpdates(engine);
        for (var chunk : area) {
            engine.setLightEnabled(chunk.getPos(), false);
            engine.retainData(chunk.getPos(), false);
        }

        // Propagate the sources of every chunk in the area that is not dark.
        for (var chunk : area) {
            // Non-dark ring chunks propagate too, so light from neighbours reaches the tile's
            // edge.
            if (!dark.contains(chunk.getPos().toLong())) {
                engine.propagateLightSources(chunk.getPos());
            }
        }
        // One pass can queue more work, so this loops until none is left.
        runUpdates(engine);

        var lit = new ArrayList<ChunkLight>();
        // The ring here is 0, so each non-dark chunk is added to lit by exactly one tile.
        forEach(chunks, tile, 0, chunk -> {
            if (!dark.contains(chunk.getPos().toLong())) {
                lit.add(lightOf(engine, chunk));
            }
        });
        var into = new ArrayList<ChunkLight>();
        if (!reached.isEmpty()) {
            // Light of the reached chunks anywhere in the tile or its ring.
            for (var chunk : area) {
                if (reached.contains(chunk.getPos().toLong())) {
                    into.add(lightOf(engine, chunk));
                }
            }
        }
        return new TileLight(lit, into);
    }

    /** Read one chunk's light out of the engine after the fill. */
    private static ChunkLight lightOf(LevelLightEngine engine, ProtoChunk chunk) {
        // Index 0 is the engine's lowest light section. The arrays follow the engine's section
        // range, not the chunk's block sections.
        int bottom = engine.getMinLightSection();
        int count = engine.getLightSectionCount();
        var block = new DataLayer[count];
        var sky = new DataLayer[count];
        for (int i = 0; i < count; i++) {
            var section = SectionPos.of(chunk.getPos(), bottom + i);
            block[i] = engine.getLayerListener(LightLayer.BLOCK).getDataLayerData(section);
            sky[i] = engine.getLayerListener(LightLayer.SKY).getDataLayerData(section);
        }
        return new ChunkLight(chunk, block, sky);
    }

    /** Two readings of one chunk's light, taking the brighter of each cell. */
    static ChunkLight brighter(ChunkLight first, ChunkLight second) {
        // The first reading's chunk and array length are kept, and the second must be at least as
        // long.
        var block = new DataLayer[first.block().length];
        var sky = new DataLayer[first.sky().length];
        for (int i = 0; i < block.length; i++) {
            block[i] = brighter(first.block()[i], second.block()[i]);
            sky[i] = brighter(first.sky()[i], second.sky()[i]);
        }
        return new ChunkLight(first.chunk(), block, sky);
    }

    static DataLayer brighter(DataLayer first, DataLayer second) {
        // A null or empty layer counts as darkest. The other layer is returned as is, so the
        // result may share a layer with an input.
        if (first == null || first.isEmpty()) {
            return second;
        }
        if (second == null || second.isEmpty()) {
            return first;
        }
        return new DataLayer(brighter(first.getData(), second.getData()));
    }

    /** Each byte packs two light values; take the larger of each nibble. */
    static byte[] brighter(byte[] first, byte[] second) {
        var out = new byte[first.length];
        for (int i = 0; i < out.length; i++) {
            // The low nibble compares as 0-15. The high nibble stays in place and compares as
            // 0-240 in steps of 16, so it needs no shift. For example, 0x3A and 0x57 give 0x5A.
            // The masks also drop the byte's sign extension.
            int low = Math.max(first[i] & 0xF, second[i] & 0xF);
            int high = Math.max(first[i] & 0xF0, second[i] & 0xF0);
            out[i] = (byte) (high | low);
        }
        return out;
    }

    /** Run light updates until nothing is pending. */
    private static void runUpdates(LevelLightEngine engine) {
        // The loop runs at least once even when nothing is pending.
        do {
            engine.runLightUpdates();
        } while (engine.hasLightWork());
    }
}
