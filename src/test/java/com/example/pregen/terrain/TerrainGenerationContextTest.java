/*
 * TerrainGenerationContext.enter marks the current thread and returns a handle whose close undoes
 * that enter. Nested enters keep the mark until the outermost handle closes, and each thread has
 * its own mark.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class TerrainGenerationContextTest {

    @Test
    void innerCloseKeepsTheMarkOuterCloseClearsItOtherThreadsUnmarked() throws Exception {
        assertFalse(TerrainGenerationContext.isActive());
        try (TerrainGenerationContext outer = TerrainGenerationContext.enter()) {
            try (TerrainGenerationContext inner = TerrainGenerationContext.enter()) {
                assertTrue(TerrainGenerationContext.isActive());
            }
            // The inner close left the mark, so a close undoes only its own enter.
            assertTrue(TerrainGenerationContext.isActive());
            // Another thread is not marked, and its own enter and close leave this thread's mark.
            assertFalse(CompletableFuture.supplyAsync(TerrainGenerationContext::isActive).get());
            // get waits for the other thread, so the check below runs after its enter and close.
            CompletableFuture.runAsync(() -> TerrainGenerationContext.enter().close()).get();
            assertTrue(TerrainGenerationContext.isActive());
        }
        assertFalse(TerrainGenerationContext.isActive());
    }
}
