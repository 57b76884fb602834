/*
 * Stage names passed to the grid's layer methods to choose which stage runs.
 */
package com.example.pregen;

/**
 * The stages a batch grid runs one after another. InMemoryChunkGrid.executeLayer runs the first
 * three, executePhased the last two.
 */
enum ChunkLayer {
    STRUCTURES,
    TERRAIN_PIPELINE,
    CARVERS,
    FEATURES,
    LIGHTING
}
