package com.example.pregen.terrain;

import com.example.pregen.mixin.LevelChunkSectionAccessor;

import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LinearPalette;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.SingleValuePalette;

/**
 * Bulk edits of a chunk section's block states that patch its packed 4-bit storage directly instead of setting one
 * cell at a time.
 *
 * <p>With 4 bits per state, one {@code long} holds the 16 cells of one x row, so a run of cells in a row is changed
 * with a mask - one read, one write, no palette traversal. The block and ticking counters are corrected from the
 * change made by one vanilla set instead of rescanning.
 *
 * <p>This bypasses per-write work, which is why it is gated: see {@link com.example.pregen.WorldgenCompat}, with
 * {@link #enabled} as an independent switch.
 */
public final class BlockBits {
	/** Switch, from the {@code fastpregen.blockBits} property; use is also gated by {@link com.example.pregen.WorldgenCompat}. */
	public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.blockBits", "true"));

	/**
	 * Cells written by the patched paths of fillAir and replaceColumn. Per-cell fallbacks count in
	 * LEFT instead.
	 */
	public static final java.util.concurrent.atomic.LongAdder FILLED = new java.util.concurrent.atomic.LongAdder();
	public static final java.util.concurrent.atomic.LongAdder REPLACED = new java.util.concurrent.atomic.LongAdder();
	/** Operations that declined or fell back to per-cell vanilla writes. */
	public static final java.util.concurrent.atomic.LongAdder LEFT = new java.util.concurrent.atomic.LongAdder();

	// 1 in every nibble: multiplied by an id, it repeats that id across all 16 cells of a row.
	private static final long EVERY_NIBBLE = 0x1111111111111111L;

	/**
	 * States are compared by identity against this one instance.
	 */
	private static final BlockState AIR = Blocks.AIR.defaultBlockState();

	/**
	 * Accessors onto the private data object of a {@link PalettedContainer}, whose class is made to implement this
	 * interface: its bit storage and its palette.
	 */
	public interface Data {
		BitStorage pregen$storage();

		Palette<?> pregen$palette();
	}

	/**
	 * The class of the container's data field, found by type rather than by name, or {@code null} when there is none.
	 */
	public static Class<?> dataClass() {
		// Returns the type of the first instance field whose type implements Data. Any reflection
		// failure gives null.
		try {
			for (java.lang.reflect.Field field : PalettedContainer.class
					.getDeclaredFields()) {
				if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())
						&& Data.class.isAssignableFrom(field.getType())) {
					return field.getType();
				}
			}
			return null;
		} catch (Throwable e) {
			return null;
		}
	}

	private static final java.lang.invoke.MethodHandle DATA = dataGetter();

	/**
	 * The same search as dataClass, turned into a getter. A null result makes usable() false for
	 * good.
	 */
	private static java.lang.invoke.MethodHandle dataGetter() {
		try {
			for (java.lang.reflect.Field field : PalettedContainer.class
					.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(field.getModifiers())
						|| !Data.class.isAssignableFrom(field.getType())) {
					continue;
				}
				field.setAccessible(true);
				// Typed to Data so that invokeExact returns the interface directly.
				return java.lang.invoke.MethodHandles.lookup().unreflectGetter(field)
						.asType(java.lang.invoke.MethodType.methodType(Data.class,
								PalettedContainer.class));
			}
			return null;
		} catch (Throwable e) {
			return null;
		}
	}

	private BlockBits() {
	}

	private static boolean usable() {
		return enabled && DATA != null && com.example.pregen.WorldgenCompat.blockBitsAllowed();
	}

	private static Data data(PalettedContainer<BlockState> states) {
		try {
			// Any failure, including a receiver of the wrong type, is read as "cannot read" rather
			// than thrown.
			return (Data) DATA.invokeExact(states);
		} catch (Throwable unreadable) {
			return null;
		}
	}

	/**
	 * Whether two containers hold the same block contents, compared through their packed storage and palettes instead
	 * of cell by cell.
	 *
	 * <p>Storage and palette have to agree as a whole to answer true, so equal contents stored differently may answer
	 * false, but different contents never answer true.
	 */
	public static boolean sameContents(PalettedContainer<BlockState> first, PalettedContainer<BlockState> second) {
		// Without a getter nothing can be compared, so the answer is false.
		if (DATA == null) {
			return false;
		}
		Data firstData = data(first);
		Data secondData = data(second);
		if (firstData == null || secondData == null) {
			return false;
		}
		var storageA = firstData.pregen$storage();
		var storageB = secondData.pregen$storage();
		if (storageA.getClass() != storageB.getClass() || storageA.getBits() != storageB.getBits()
				|| storageA.getSize() != storageB.getSize()) {
			return false;
		}
		var paletteA = firstData.pregen$palette();
		var paletteB = secondData.pregen$palette();
		if (paletteA.getClass() != paletteB.getClass()) {
			return false;
		}
		if (!java.util.Arrays.equals(storageA.getRaw(), storageB.getRaw())) {
			return false;
		}
		// A global palette maps ids the same way everywhere, so equal raw data is enough. Otherwise each id must hold
		// the same state in both palettes.
		if (paletteA.getClass() == net.minecraft.world.level.chunk.GlobalPalette.class) {
			return true;
		}
		// B may hold more ids than A. Only the ids A holds are compared.
		int ids = paletteA.getSize();
		if (ids > paletteB.getSize()) {
			return false;
		}
		for (int id = 0; id < ids; id++) {
			if (paletteA.valueFor(id) != paletteB.valueFor(id)) {
				return false;
			}
		}
		return true;
	}

	/** The raw 4-bit storage of a linear-palette section, otherwise {@code null}. */
	private static long[] nibbles(Data data) {
		if (data == null || data.pregen$palette().getClass() != LinearPalette.class) {
			return null;
		}
		var storage = data.pregen$storage();
		// 4096 cells at 4 bits fill 256 longs, one per (y, z) row at index (y << 4) | z, with cell
		// x in bits 4x..4x+3.
		if (storage.getClass() != SimpleBitStorage.class || storage.getBits() != 4 || storage.getSize() != 4096) {
			return null;
		}
		return storage.getRaw();
	}

	/** The highest-numbered id for {@code state}, or -1. */
	private static int idOf(Palette<?> palette, BlockState state) {
		// Searching from the top returns the last matching id when a state appears more than once.
		for (int id = palette.getSize() - 1; id >= 0; id--) {
			if (palette.valueFor(id) == state) {
				return id;
			}
		}
		return -1;
	}

	/**
	 * Sets cells {@code x0..x0+width-1} x {@code z0..z0+width-1} x {@code y0..y0+height-1} of a section to a non-air
	 * state without fluid, when all of those cells are air.
	 *
	 * <p>Declines when the box is out of range, the section cannot be read, or the box is not all air.
	 *
	 * @return whether the box was filled
	 */
	public static boolean fillAir(LevelChunkSection section, int x0, int y0, int z0, int width, int height,
			BlockState state) {
		// Air and fluid-bearing states are refused, and empty or negative sizes decline; none of
		// these count in LEFT.
		if (!usable() || state == AIR || !state.getFluidState().isEmpty() || width <= 0 || height <= 0) {
			return false;
		}
		// The box must fit inside the 16x16x16 section, and width applies to both x and z.
		if (x0 < 0 || z0 < 0 || y0 < 0 || x0 + width > 16 || z0 + width > 16 || y0 + height > 16) {
			return false;
		}

		PalettedContainer<BlockState> states = section.getStates();
		Data probe = data(states);
		if (probe == null) {
			return false;
		}

		// Mask of the box's nibbles within one 16-cell row.
		long boxMask = width == 16 ? -1L : ((1L << (4 * width)) - 1) << (4 * x0);
		var palette = probe.pregen$palette();

		// A single-value palette has no nibbles to check; only an all-air section qualifies.
		if (palette.getClass() == SingleValuePalette.class) {
			if (palette.getSize() != 1 || palette.valueFor(0) != AIR) {
				return false;
			}
		} else {
			long[] raw = nibbles(probe);
			// raw is null when the storage is not linear 4-bit. That, or no air id, declines.
			int air = raw == null ? -1 : idOf(palette, AIR);
			if (air < 0) {
				LEFT.increment();
				return false;
			}
			// The air id is repeated in every nibble, then cut to the box. For example, air id 2
			// gives 0x2222...2222 before the mask.
			long airBits = (air * EVERY_NIBBLE) & boxMask;
			for (int y = y0; y < y0 + height; y++) {
				for (int z = z0; z < z0 + width; z++) {
					// Every row of the box must be all air before anything is written.
					if ((raw[(y << 4) | z] & boxMask) != airBits) {
						LEFT.increment();
						return false;
					}
				}
			}
		}

		LevelChunkSectionAccessor counts = (LevelChunkSectionAccessor) section;
		// Read before the one vanilla set, so its change to the counters can be measured.
		short blocks = counts.pregen$getNonEmptyBlockCount();
		short ticking = counts.pregen$getTickingBlockCount();

		// One set through the vanilla path, so the states palette grows or switches kind exactly as it would have. The
		// id is looked up after this, once the palette holds the state.
		section.setBlockState(x0, y0, z0, state, false);

		// Cells still to write after the vanilla set.
		int others = width * width * height - 1;
		// Read again, since the set may have replaced the data object and its storage.
		probe = data(states);
		long[] raw = nibbles(probe);
		int id = raw == null ? -1 : idOf(probe.pregen$palette(), state);
		if (id < 0) {
			// The storage is no longer linear 4-bit: set the remaining cells one at a time.
			for (int y = y0; y < y0 + height; y++) {
				for (int z = z0; z < z0 + width; z++) {
					for (int x = x0; x < x0 + width; x++) {
						if (x != x0 || y != y0 || z != z0) {
							section.setBlockState(x, y, z, state, false);
						}
					}
				}
			}
			// The box is still filled, so this returns true while also counting the fallback.
			LEFT.increment();
			return true;
		}

		long stateBits = (id * EVERY_NIBBLE) & boxMask;
		for (int y = y0; y < y0 + height; y++) {
			for (int z = z0; z < z0 + width; z++) {
				int at = (y << 4) | z;
				// Keeps the nibbles outside the box and writes the new id into those inside it.
				raw[at] = (raw[at] & ~boxMask) | stateBits;
			}
		}

		// Each other cell changes the counters by the amount the vanilla set did. Example: a set
		// that raised the block count by 1, in a 2x2x3 box, adds 11 more. The sum is cut to a
		// short.
		counts.pregen$setNonEmptyBlockCount((short) (counts.pregen$getNonEmptyBlockCount()
				+ (counts.pregen$getNonEmptyBlockCount() - blocks) * others));
		counts.pregen$setTickingBlockCount((short) (counts.pregen$getTickingBlockCount()
				+ (counts.pregen$getTickingBlockCount() - ticking) * others));

		// Includes the cell written by the vanilla set.
		FILLED.add(others + 1);
		return true;
	}

	/**
	 * Replaces every {@code from} in column {@code x, z} between {@code minY} and {@code maxY} with {@code to}.
	 *
	 * @return how many cells were changed, or -1 on decline
	 */
	public static int replaceColumn(LevelChunkSection section, int x, int z, int minY, int maxY, BlockState from,
			BlockState to) {
		// Same-state and fluid-bearing requests decline without counting in LEFT.
		if (!usable() || from == to || !from.getFluidState().isEmpty() || !to.getFluidState().isEmpty()) {
			return -1;
		}

		PalettedContainer<BlockState> states = section.getStates();
		Data probe = data(states);
		// Only linear 4-bit storage is scanned. Anything else declines and counts in LEFT.
		long[] raw = nibbles(probe);
		if (raw == null) {
			LEFT.increment();
			return -1;
		}
		// Not in the palette means not in the section. The ids are looked up again below because the first set may
		// change the palette.
		int fromId = idOf(probe.pregen$palette(), from);
		if (fromId < 0) {
			return 0;
		}

		// The lowest cell of the column holding from.
		int shift = x << 2;
		int first = -1;
		// minY and maxY are inclusive and index the section's y rows directly.
		for (int y = minY; y <= maxY; y++) {
			if (((int) (raw[(y << 4) | z] >>> shift) & 0xf) == fromId) {
				first = y;
				break;
			}
		}
		if (first < 0) {
			return 0;
		}

		LevelChunkSectionAccessor counts = (LevelChunkSectionAccessor) section;
		short blocks = counts.pregen$getNonEmptyBlockCount();
		short ticking = counts.pregen$getTickingBlockCount();

		// One set, through the vanilla path, so the states palette grows or switches kind exactly as it would have.
		// The ids are looked up after this, once the palette holds the state.
		section.setBlockState(x, first, z, to, false);
		// Each further replaced cell changes the counters as this one did.
		int blocksEach = counts.pregen$getNonEmptyBlockCount() - blocks;
		int tickingEach = counts.pregen$getTickingBlockCount() - ticking;

		probe = data(states);
		raw = nibbles(probe);
		// Both ids are looked up anew, since the palette may have been rebuilt. A -1 in either
		// sends the rest through the per-cell path.
		int toId = raw == null ? -1 : idOf(probe.pregen$palette(), to);
		fromId = raw == null ? -1 : idOf(probe.pregen$palette(), from);

		int changed = 1;
		if (toId >= 0 && fromId >= 0) {
			long clear = ~(0xfL << shift);
			long toBits = ((long) toId) << shift;
			// Starts above first, which is already set, and patches only cells still holding from.
			for (int y = first + 1; y <= maxY; y++) {
				int at = (y << 4) | z;
				long row = raw[at];
				if (((int) (row >>> shift) & 0xf) == fromId) {
					raw[at] = (row & clear) | toBits;
					changed++;
				}
			}
			// `changed` includes the cell already set above.
			if (changed > 1) {
				counts.pregen$setNonEmptyBlockCount(
						(short) (counts.pregen$getNonEmptyBlockCount() + blocksEach * (changed - 1)));
				counts.pregen$setTickingBlockCount(
						(short) (counts.pregen$getTickingBlockCount() + tickingEach * (changed - 1)));
			}
			// Includes the cell written by the vanilla set.
			REPLACED.add(changed);
			return changed;
		}
		// The storage can no longer be patched: replace the rest one cell at a time.
		for (int y = first + 1; y <= maxY; y++) {
			if (section.getBlockState(x, y, z) == from) {
				section.setBlockState(x, y, z, to, false);
				changed++;
			}
		}
		// Returns the full count, including cells set one at a time, while also counting the
		// fallback.
		LEFT.increment();
		return changed;
	}
}
