package com.example.pregen.terrain;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * Cell-scale views of the whole-chunk beardifier: for each cell, only the structure pieces and jigsaw junctions whose
 * boxes, grown by {@code REACH} in every axis, touch it.
 *
 * <p>Views are built lazily, once per combination of near items.
 */
public final class CellBeards {
	/** Switch, from the {@code fastpregen.cellBeards} property. */
	public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.cellBeards", "true"));

	// Cells with no, some and all items near.
	public static final java.util.concurrent.atomic.LongAdder NONE_NEAR = new java.util.concurrent.atomic.LongAdder();
	public static final java.util.concurrent.atomic.LongAdder SOME_NEAR = new java.util.concurrent.atomic.LongAdder();
	public static final java.util.concurrent.atomic.LongAdder ALL_NEAR = new java.util.concurrent.atomic.LongAdder();

	private static final int REACH = 16;

	private final Beardifier whole;
	private final List<Beardifier.Rigid> pieces;
	private final List<JigsawJunction> junctions;
	/** {@code [minX, maxX, minY, maxY, minZ, maxZ]} per pad then per junction, with {@code REACH} already applied. */
	private final int[] boxes;
	/**
	 * Keyed by BitSet contents. byItems has no locking, so an instance serves one caller at a
	 * time.
	 */
	private final Map<BitSet, Beardifier> byItems = new HashMap<>();

	public CellBeards(Beardifier whole, List<Beardifier.Rigid> pieces, List<JigsawJunction> junctions) {
		this.whole = whole;
		this.pieces = pieces;
		this.junctions = junctions;
		this.boxes = new int[(pieces.size() + junctions.size()) * 6];
		int at = 0;
		for (Beardifier.Rigid rigid : pieces) {
			BoundingBox box = rigid.box();
			// A minimum X above the maximum makes the overlap test fail for every cell.
			if (rigid.terrainAdjustment() == TerrainAdjustment.NONE) {
				// Never beards anything: reaches no cell.
				boxes[at] = Integer.MAX_VALUE;
				boxes[at + 1] = Integer.MIN_VALUE;
			} else {
				// Stretches Y to reach the piece's ground level. For example, minY 64 with delta
				// -3 gives ground 61, so Y starts at 45.
				int ground = box.minY() + rigid.groundLevelDelta();
				boxes[at] = box.minX() - REACH;
				boxes[at + 1] = box.maxX() + REACH;
				boxes[at + 2] = Math.min(ground, box.minY()) - REACH;
				boxes[at + 3] = Math.max(ground, box.maxY()) + REACH;
				boxes[at + 4] = box.minZ() - REACH;
				boxes[at + 5] = box.maxZ() + REACH;
			}
			at += 6;
		}
		for (JigsawJunction junction : junctions) {
			// A cube of side 2 * REACH + 1 around the junction source.
			boxes[at] = junction.getSourceX() - REACH;
			boxes[at + 1] = junction.getSourceX() + REACH;
			boxes[at + 2] = junction.getSourceGroundY() - REACH;
			boxes[at + 3] = junction.getSourceGroundY() + REACH;
			boxes[at + 4] = junction.getSourceZ() - REACH;
			boxes[at + 5] = junction.getSourceZ() + REACH;
			at += 6;
		}
	}

	/**
	 * The beardifier for a cell, or null when no item is near it. Returns the whole-chunk beardifier when every item
	 * is near, otherwise one cached per set of near items.
	 */
	public Beardifier forCell(int minX, int minY, int minZ, int width, int height) {
		// Bounds are inclusive, and width is used for both X and Z.
		int maxX = minX + width - 1;
		int maxY = minY + height - 1;
		int maxZ = minZ + width - 1;
		int[] boxes = this.boxes;
		// Item i is pieces[i] below the piece count, then junctions[i - piece count]; over relies
		// on this order.
		int items = boxes.length / 6;
		BitSet near = null;
		int count = 0;
		for (int i = 0; i < items; i++) {
			int at = i * 6;
			if (maxX >= boxes[at] && minX <= boxes[at + 1]
					&& maxY >= boxes[at + 2] && minY <= boxes[at + 3]
					&& maxZ >= boxes[at + 4] && minZ <= boxes[at + 5]) {
				if (near == null) {
					near = new BitSet(items);
				}
				near.set(i);
				count++;
			}
		}
		// Also the answer when there are no items at all, ahead of the all-near check.
		if (near == null) {
			NONE_NEAR.increment();
			return null;
		}
		// Every item is near, and the whole-chunk beardifier already covers them all.
		if (count == items) {
			ALL_NEAR.increment();
			return whole;
		}
		SOME_NEAR.increment();
		Beardifier some = byItems.get(near);
		if (some == null) {
			some = over(near);
			// near is a new set per call and is never changed after this, so it can serve as the
			// key.
			byItems.put(near, some);
		}
		return some;
	}

	private Beardifier over(BitSet near) {
		List<Beardifier.Rigid> somePieces = new ArrayList<>();
		List<JigsawJunction> someJunctions = new ArrayList<>();
		int pieceCount = pieces.size();
		for (int i = near.nextSetBit(0); i >= 0; i = near.nextSetBit(i + 1)) {
			if (i < pieceCount) {
				somePieces.add(pieces.get(i));
			} else {
				someJunctions.add(junctions.get(i - pieceCount));
			}
		}
		return new Beardifier(
				new ObjectArrayList<>(somePieces).iterator(),
				new ObjectArrayList<>(someJunctions).iterator()
		);
	}
}
