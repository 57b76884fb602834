// Stand-in for Minecraft's RandomSource: only what the mod calls.
package net.minecraft.util;

import java.util.Random;

/** A seeded source of random numbers. */
public interface RandomSource {
    /** Java's own generator with the given seed. */
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public long nextLong() {
                return random.nextLong();
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }
        };
    }

    long nextLong();

    int nextInt(int bound);
}
