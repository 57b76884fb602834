/*
 * BlockBits writes blocks in bulk without the section's per-block counting, so both counters are
 * read and set here to match the new contents. Both are short values, as the section stores them.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The section's counters, corrected by the bulk writes of {@link com.example.pregen.terrain.BlockBits}. */
@Mixin(LevelChunkSection.class)
public interface LevelChunkSectionAccessor {
    @Accessor("nonEmptyBlockCount")
    short pregen$getNonEmptyBlockCount();

    @Accessor("nonEmptyBlockCount")
    void pregen$setNonEmptyBlockCount(short count);

    @Accessor("tickingBlockCount")
    short pregen$getTickingBlockCount();

    @Accessor("tickingBlockCount")
    void pregen$setTickingBlockCount(short count);
}
