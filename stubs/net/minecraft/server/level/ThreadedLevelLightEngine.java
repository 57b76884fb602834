// Stand-in for Minecraft's ThreadedLevelLightEngine: only what the mod calls.
package net.minecraft.server.level;

import com.example.pregen.mixin.ChunkMapAccessor;
import com.example.pregen.mixin.ThreadedLevelLightEngineInvoker;

import java.util.concurrent.CompletableFuture;

import net.minecraft.util.thread.ProcessorHandle;
import net.minecraft.util.thread.ProcessorMailbox;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * The server's light engine: its work runs as tasks, one at a time, sent through the chunk task
 * sorter to the engine's own mailbox. Implements the mod's invoker itself, as the mixin would make it.
 */
public class ThreadedLevelLightEngine extends LevelLightEngine implements ThreadedLevelLightEngineInvoker {
    private final ChunkMap chunkMap;
    private final ProcessorMailbox<Runnable> taskMailbox;
    private final ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> sorterMailbox;

    public ThreadedLevelLightEngine(LightChunkGetter chunks, ChunkMap chunkMap, boolean skyLight,
            ProcessorMailbox<Runnable> taskMailbox,
            ProcessorHandle<ChunkTaskPriorityQueueSorter.Message<Runnable>> sorterMailbox) {
        super(chunks, true, skyLight);
        this.chunkMap = chunkMap;
        this.taskMailbox = taskMailbox;
        this.sorterMailbox = sorterMailbox;
    }

    /** Runs the step as a task of the chunk, completing with the chunk (or the step's failure). */
    private CompletableFuture<ChunkAccess> addTask(ChunkAccess chunk, Runnable step) {
        CompletableFuture<ChunkAccess> done = new CompletableFuture<>();
        long pos = chunk.getPos().toLong();
        sorterMailbox.tell(ChunkTaskPriorityQueueSorter.message(() -> {
            try {
                step.run();
                done.complete(chunk);
            } catch (RuntimeException failure) {
                done.completeExceptionally(failure);
            }
        }, pos, ((ChunkMapAccessor) chunkMap).pregen$getChunkQueueLevel(pos)));
        return done;
    }

    public CompletableFuture<ChunkAccess> initializeLight(ChunkAccess chunk, boolean lit) {
        return addTask(chunk, () -> setLightEnabled(chunk.getPos(), lit));
    }

    /** Computes the chunk's light unless it is already lit, then marks it lit. */
    public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lit) {
        return addTask(chunk, () -> {
            if (!lit) {
                propagateLightSources(chunk.getPos());
            }
            while (hasLightWork()) {
                runLightUpdates();
            }
            chunk.setLightCorrect(true);
        });
    }

    /** Runs whatever light work is pending, on the engine's mailbox. */
    public void tryScheduleUpdate() {
        // A task is posted on every call, unlike Minecraft's, which posts one only when work is
        // pending and no update is already scheduled.
        taskMailbox.tell(() -> {
            while (hasLightWork()) {
                runLightUpdates();
            }
        });
    }

    /** Drops the light of a column the chunk map no longer has. */
    private void updateChunkStatus(ChunkPos pos) {
        taskMailbox.tell(() -> releaseColumn(pos));
    }

    @Override
    public void callUpdateChunkStatus(ChunkPos pos) {
        updateChunkStatus(pos);
    }
}
