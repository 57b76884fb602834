// Stand-in for Minecraft's LevelLightEngine: only what the mod calls.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;

/**
 * The light of the sections it was given or computed, one section above and below the world
 * included. Sky light is full (15) from each column's lowest sky source up and none below it; the
 * stand-in's blocks give off no light, so block light is only what is queued in. Every call holds
 * the engine's lock.
 */
public class LevelLightEngine {
    protected final LevelHeightAccessor levelHeightAccessor;
    private final LightChunkGetter chunks;
    private final boolean skyLight;
    private final Long2ObjectMap<DataLayer> block = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectMap<DataLayer> sky = new Long2ObjectOpenHashMap<>();
    /** Columns whose sky light is to be computed from their chunks on the next update. */
    private final LongSet toPropagate = new LongLinkedOpenHashSet();

    /**
     * blockLight is ignored. Block data is stored by queueSectionData and returned by
     * getLayerListener even when it is false, and sky data is stored and returned even when
     * skyLight is false. In Minecraft a missing engine makes queued data of its layer be dropped,
     * and its listener gives no data.
     */
    public LevelLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
        this.chunks = chunks;
        this.levelHeightAccessor = chunks.getLevel();
        this.skyLight = skyLight;
    }

    public int getMinLightSection() {
        return levelHeightAccessor.getMinSection() - 1;
    }

    public int getMaxLightSection() {
        return levelHeightAccessor.getMaxSection() + 1;
    }

    public int getLightSectionCount() {
        return getMaxLightSection() - getMinLightSection();
    }

    /**
     * This engine reads the blocks themselves when it computes a column, so it keeps no record of
     * which sections are empty.
     */
    public void updateSectionStatus(SectionPos section, boolean empty) {
    }

    /** Every column's light is kept until it is released, so there is nothing to switch on or off. */
    public void setLightEnabled(ChunkPos pos, boolean enabled) {
    }

    /** Every column's light is kept until it is released, so there is nothing to retain. */
    public void retainData(ChunkPos pos, boolean retain) {
    }

    public synchronized void propagateLightSources(ChunkPos pos) {
        toPropagate.add(pos.toLong());
    }

    /** A block changed: its column's light is computed again on the next update. */
    public synchronized void checkBlock(BlockPos pos) {
        toPropagate.add(ChunkPos.asLong(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ())));
    }

    public synchronized boolean hasLightWork() {
        return !toPropagate.isEmpty();
    }

    /** Computes every queued column; returns how many were computed. */
    public synchronized int runLightUpdates() {
        int done = 0;
        for (long pos : toPropagate.toLongArray()) {
            toPropagate.remove(pos);
            LightChunk chunk = chunks.getChunkForLighting(ChunkPos.getX(pos), ChunkPos.getZ(pos));
            if (chunk != null && skyLight) {
                computeSky(ChunkPos.getX(pos), ChunkPos.getZ(pos), chunk.getSkyLightSources());
                done++;
            }
        }
        return done;
    }

    private void computeSky(int chunkX, int chunkZ, ChunkSkyLightSources sources) {
        for (int sectionY = getMinLightSection(); sectionY < getMaxLightSection(); sectionY++) {
            DataLayer layer = new DataLayer();
            int bottom = sectionY << 4;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    for (int y = Math.max(0, sources.getLowestSourceY(x, z) - bottom); y < 16; y++) {
                        layer.set(x, y, z, 15);
                    }
                }
            }
            long key = SectionPos.asLong(chunkX, sectionY, chunkZ);
            // a section wholly below the terrain holds no light
            if (layer.isEmpty()) {
                sky.remove(key);
            } else {
                sky.put(key, layer);
            }
        }
    }

    public synchronized void queueSectionData(LightLayer layer, SectionPos section, DataLayer data) {
        Long2ObjectMap<DataLayer> into = layer == LightLayer.SKY ? sky : block;
        if (data == null) {
            into.remove(section.asLong());
        } else {
            into.put(section.asLong(), data);
        }
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        Long2ObjectMap<DataLayer> from = layer == LightLayer.SKY ? sky : block;
        return section -> {
            synchronized (this) {
                return from.get(section.asLong());
            }
        };
    }

    /** Drops the light of a whole column. */
    protected synchronized void releaseColumn(ChunkPos pos) {
        for (int sectionY = getMinLightSection(); sectionY < getMaxLightSection(); sectionY++) {
            long key = SectionPos.asLong(pos.x, sectionY, pos.z);
            sky.remove(key);
            block.remove(key);
        }
    }
}
