/*
 * Lets the threaded light engine take a whole chunk's precomputed block and sky light.
 * pregen$takeLitChunk posts two tasks through the sorter mailbox at the chunk's queue level. The
 * first task (pre-update) retains the chunk's light data, queues each section's block and sky
 * layers and marks its non-air sections. The second task (post-update) enables light, drops the
 * retention, marks the chunk's light correct and completes the returned future. The two task type
 * constants are found once by reflection; if they are absent, nothing is queued and null is
 * returned.
 */
package com.example.pregen.mixin;

import com.example.pregen.LitChunkTaker;
import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.concurrent.CompletableFuture;
import java.util.function.IntSupplier;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTaskPriorityQueueSorter;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.thread.ProcessorHandle;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/** Hands precomputed light data of a chunk to the light engine through its task queue. */
@Mixin(ThreadedLevelLightEngine.class)
public abstract class ThreadedLevelLightEngineMixin extends LevelLightEngine implements LitChunkTaker {

    @Shadow @Final private ChunkMap chunkMap;

    @Shadow @Final private ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> sorterMailbox;

    /**
     * Raw list holding Pair entries of a task type constant and a Runnable. pregen$addTask adds to
     * it only inside a mailbox message.
     */
    @Shadow @Final private ObjectList lightTasks;

    /**
     * Resolved once when the class loads; null makes every pregen$takeLitChunk call return null
     * without queuing anything.
     */
    @Unique private static final Object[] pregen$TASK_TYPES = pregen$taskTypes();

    /**
     * Needed to extend LevelLightEngine so the super calls below compile.
     */
    private ThreadedLevelLightEngineMixin(
            LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
        super(chunks, blockLight, skyLight);
    }

    /**
     * Shadow stub; the engine's own runUpdate is called in its place.
     */
    @Shadow
    private void runUpdate() {
        throw new AssertionError();
    }

    /** Finds the engine's task type enum by its two constant names; null if it is not there. */
    @Unique
    private static Object[] pregen$taskTypes() {
        try {
            for (Class<?> candidate : ThreadedLevelLightEngine.class.getDeclaredClasses()) {
                // A match needs exactly two constants in the order PRE_UPDATE, POST_UPDATE,
                // because pregen$takeLitChunk uses index 0 as the pre-update type and index 1 as
                // the post-update type.
                Object[] constants = candidate.isEnum() ? candidate.getEnumConstants() : null;
                if (constants != null
                        && constants.length == 2
                        && "PRE_UPDATE".equals(((Enum<?>) constants[0]).name())
                        && "POST_UPDATE".equals(((Enum<?>) constants[1]).name())) {
                    return constants;
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return null;
    }

    /** Queues a light task through the sorter mailbox and runs the update once 1000 tasks are pending. */
    @Unique
    private void pregen$addTask(long chunk, IntSupplier level, Object type, Runnable task) {
        // The add happens inside the message, so the list is changed only when the sorter runs it,
        // in the order set by chunk and level.
        sorterMailbox.tell(ChunkTaskPriorityQueueSorter.message(() -> {
            lightTasks.add(Pair.of(type, task));
            // For example, the message that brings the list to 1000 entries runs the update at
            // once instead of waiting for a later flush.
            if (lightTasks.size() >= 1000) {
                runUpdate();
            }
        }, chunk, level));
    }

    /**
     * Queues the chunk's light data in a pre-update task and enables its light in a post-update
     * task; returns null if the task types were not found.
     */
    @Override
    public CompletableFuture<?> pregen$takeLitChunk(
            ChunkAccess chunk, DataLayer[] block, DataLayer[] sky) {
        Object[] types = pregen$TASK_TYPES;
        if (types == null) {
            return null;
        }
        ChunkPos pos = chunk.getPos();
        long packed = pos.toLong();
        // Both tasks use this queue level, so the sorter orders them with the chunk's other work.
        IntSupplier level = ((ChunkMapAccessor) chunkMap).pregen$getChunkQueueLevel(packed);
        // Array index i maps to section y bottom + i; with bottom = -5, block[0] and sky[0] belong
        // to section -5.
        int bottom = getMinLightSection();

        // Stays false until the post-update task sets it back to true, so the chunk reads as not
        // lit while its data is in flight.
        chunk.setLightCorrect(false);
        pregen$addTask(
                packed,
                level,
                types[0],
                () -> {
                    super.retainData(pos, true);
                    // The loop is bounded by sky.length, so block needs at least as many entries.
                    // Null or empty block layers are skipped, while sky layers are skipped only
                    // when null.
                    for (int i = 0; i < sky.length; i++) {
                        SectionPos section = SectionPos.of(pos, bottom + i);
                        DataLayer blockLayer = block[i];
                        if (blockLayer != null && !blockLayer.isEmpty()) {
                            super.queueSectionData(LightLayer.BLOCK, section, blockLayer);
                        }
                        if (sky[i] != null) {
                            super.queueSectionData(LightLayer.SKY, section, sky[i]);
                        }
                    }
                    LevelChunkSection[] sections = chunk.getSections();
                    // Sections holding only air are left alone; each other section has its status
                    // updated with false, meaning not empty.
                    for (int index = 0; index < chunk.getSectionsCount(); index++) {
                        if (!sections[index].hasOnlyAir()) {
                            super.updateSectionStatus(
                                    SectionPos.of(pos, levelHeightAccessor.getSectionYFromSectionIndex(index)), false);
                        }
                    }
                });

        // Completed only by the post-update task, normally or with its failure.
        CompletableFuture<Void> taken = new CompletableFuture<>();
        pregen$addTask(
                packed,
                level,
                types[1],
                () -> {
                    // A failure is recorded on the future and also rethrown, so both the caller
                    // and the engine see it.
                    try {
                        super.setLightEnabled(pos, true);
                        super.retainData(pos, false);
                        chunk.setLightCorrect(true);
                        taken.complete(null);
                    } catch (Throwable failure) {
                        taken.completeExceptionally(failure);
                        throw failure;
                    }
                });
        return taken;
    }
}
