/*
 * Describes the area that one run generates. The circle and square factories pass 0 and false,
 * which leaves both the batch size and the keeping of existing chunks to the config file.
 */
package io.github.pongsapat3791.ultrafastpregen.api;

/**
 * The area of a run: a square of side 2*radius or a circle of the radius, in blocks, around a
 * center in block coordinates.
 *
 * @param dimension           the dimension id, for example {@code minecraft:overworld}
 * @param batchSize           the side of one batch in blocks; 0 or less uses the config file's
 * @param keepsExistingChunks true keeps chunks already generated; false follows the config file
 */
public record PregenRequest(String dimension, Shape shape, int radius, int centerX, int centerZ,
                            int batchSize, boolean keepsExistingChunks) {
    public enum Shape { SQUARE, CIRCLE }

    public static PregenRequest circle(String dimension, int centerX, int centerZ, int radius) {
        // For example, circle("minecraft:overworld", 0, 0, 1000) covers the blocks within 1000 of
        // the origin.
        return new PregenRequest(dimension, Shape.CIRCLE, radius, centerX, centerZ, 0, false);
    }

    public static PregenRequest square(String dimension, int centerX, int centerZ, int radius) {
        return new PregenRequest(dimension, Shape.SQUARE, radius, centerX, centerZ, 0, false);
    }
}
