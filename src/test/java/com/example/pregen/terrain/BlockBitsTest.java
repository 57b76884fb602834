/*
 * Fills boxes in a chunk section through BlockBits.fillAir and compares the result with a second
 * section filled cell by cell with setBlockState. The two must agree in the state at all 4096
 * cells and in the non-empty and ticking counts, which are read through LevelChunkSectionAccessor.
 * The boxes run in order on the same two sections, so each later box meets the stone of the
 * earlier ones.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.pregen.mixin.LevelChunkSectionAccessor;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.junit.jupiter.api.Test;

/** On the stand-in the terrain helpers run directly, and give what Minecraft's own path gives. */
class BlockBitsTest {

    @Test
    void fillAirGivesTheSectionThatSettingEachCellGives() {
        var biomes = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY).registryOrThrow(Registries.BIOME);
        LevelChunkSection patched = new LevelChunkSection(biomes);
        LevelChunkSection plain = new LevelChunkSection(biomes);
        BlockState stone = Blocks.STONE.defaultBlockState();
        // x0, y0, z0, width, height: a box in a fresh section, one beside it in the same rows, whole
        // rows, and a box reaching into stone, which is declined.
        int[][] boxes = {{3, 2, 6, 5, 4}, {8, 2, 6, 3, 4}, {0, 9, 0, 16, 2}, {12, 0, 12, 4, 16}};
        for (int[] box : boxes) {
            boolean allAir = true;
            for (int y = box[1]; y < box[1] + box[4]; y++) {
                for (int z = box[2]; z < box[2] + box[3]; z++) {
                    for (int x = box[0]; x < box[0] + box[3]; x++) {
                        allAir &= plain.getBlockState(x, y, z).isAir();
                    }
                }
            }
            // The reference section is filled only when the whole box was air, so fillAir must
            // also write nothing when it returns false.
            if (allAir) {
                for (int y = box[1]; y < box[1] + box[4]; y++) {
                    for (int z = box[2]; z < box[2] + box[3]; z++) {
                        for (int x = box[0]; x < box[0] + box[3]; x++) {
                            plain.setBlockState(x, y, z, stone, false);
                        }
                    }
                }
            }
            assertEquals(allAir, BlockBits.fillAir(patched, box[0], box[1], box[2], box[3], box[4], stone));
            for (int i = 0; i < 4096; i++) {
                // The index holds x in its low four bits, z in the next four and y above them. For
                // example, 300 gives x 12, z 2, y 1.
                assertSame(plain.getBlockState(i & 15, i >> 8, i >> 4 & 15),
                        patched.getBlockState(i & 15, i >> 8, i >> 4 & 15), "cell " + i);
            }
            LevelChunkSectionAccessor expected = (LevelChunkSectionAccessor) plain;
            LevelChunkSectionAccessor actual = (LevelChunkSectionAccessor) patched;
            assertEquals(expected.pregen$getNonEmptyBlockCount(), actual.pregen$getNonEmptyBlockCount());
            assertEquals(expected.pregen$getTickingBlockCount(), actual.pregen$getTickingBlockCount());
        }
    }
}
