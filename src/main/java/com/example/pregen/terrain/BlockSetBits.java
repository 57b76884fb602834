package com.example.pregen.terrain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.block.Block;

/**
 * A set of blocks answered by identity: a short list for small sets, otherwise a bitmask keyed by
 * {@link BlockIndex}.
 *
 * <p>Only {@link HolderSet.Direct} sets are supported; other sets, and sets holding an unbound reference, give
 * {@link #UNSUPPORTED}.
 */
public final class BlockSetBits {
	/**
	 * Both fields are null, so only identity with this constant tells it apart from a built set.
	 */
	public static final BlockSetBits UNSUPPORTED = new BlockSetBits(null, null);

	/**
	 * Sets up to this size are kept as a list and scanned.
	 */
	private static final int MAX_LISTED = 8;

	private final Block[] listed;
	private final long[] bits;

	private BlockSetBits(Block[] listed, long[] bits) {
		this.listed = listed;
		this.bits = bits;
	}

	/**
	 * Builds the set from the reference holders of a direct holder set, or returns {@link #UNSUPPORTED}.
	 */
	public static BlockSetBits of(HolderSet<Block> set) {
		if (!(set instanceof HolderSet.Direct)) {
			return UNSUPPORTED;
		}
		List<Block> blocks = new ArrayList<>();
		for (Holder<Block> holder : set) {
			// Non-reference holders are skipped rather than rejected.
			if (holder.kind() != Holder.Kind.REFERENCE) {
				continue;
			}
			if (!holder.isBound()) {
				return UNSUPPORTED;
			}
			// Each block is kept once, so the list size is the distinct count.
			if (!blocks.contains(holder.value())) {
				blocks.add(holder.value());
			}
		}
		if (blocks.size() <= MAX_LISTED) {
			return new BlockSetBits(blocks.toArray(new Block[0]), null);
		}
		long[] bits = new long[0];
		for (Block block : blocks) {
			// Every block in a set larger than MAX_LISTED must implement BlockIndex.
			int index = ((BlockIndex) block).pregen$blockIndex();
			int word = index >>> 6;
			if (word >= bits.length) {
				bits = java.util.Arrays.copyOf(bits, word + 1);
			}
			// Java keeps only the low 6 bits of a long shift count, so this sets bit index % 64.
			// For example, index 70 sets bit 6 of word 1.
			bits[word] |= 1L << index;
		}
		return new BlockSetBits(null, bits);
	}

	public boolean contains(Block block) {
		Block[] listed = this.listed;
		if (listed != null) {
			for (Block member : listed) {
				if (member == block) {
					return true;
				}
			}
			return false;
		}
		int index = ((BlockIndex) block).pregen$blockIndex();
		int word = index >>> 6;
		// An index past the last word is outside the set.
		return word < bits.length && (bits[word] & (1L << index)) != 0;
	}
}
