/*
 * Rebuilds chunks the server already holds by copying freshly generated contents into the existing
 * chunk objects, so each holder keeps the same object. Entry points choose target positions: grid
 * core positions minus a keep set, an explicit replaced set, or the keys of a write map.
 * Replacement first waits for each held target's pending save, then handles targets in slices,
 * each a separate server-thread task awaited with a timeout. Live chunks also get their ticks,
 * block entities and points of interest rebuilt and are resent to tracking players, while proto
 * chunks are promoted to FULL.
 */
package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.TickAccess;

/**
 * Replaces loaded chunks without swapping ServerChunkCache entries. This overwrites the held object's
 * sections, maps, block entities, ticks and info while keeping its identity. The work is submitted to
 * the server thread in slices and awaited from the calling thread.
 */
final class LoadedChunkRegeneration {
	/**
	 * Targets per submitted task; 40 targets run as tasks covering 16, 16 and 8 positions.
	 */
	private static final int SLICE = 16;

	// Bounded wait for each task submitted to the server thread.
	private static final long TIMEOUT_SECONDS = 120;

	/**
	 * Resolved once when the class initializes, so a missing send method fails on first use of the
	 * class.
	 */
	private static final MethodHandle SEND = findSend();

	private LoadedChunkRegeneration() {
	}

	static void apply(ServerLevel level, InMemoryChunkGrid grid) {
		// Replaces every core position of the grid, whatever state its holder is in.
		apply(level, grid, LongSets.EMPTY_SET, false);
	}

	static void apply(ServerLevel level, InMemoryChunkGrid grid, LongSet keep, boolean keepFull) {
		// Core positions present in keep are dropped before replacement.
		apply(level, Arrays.stream(grid.getCorePositions()).filter(position -> !keep.contains(position)).toArray(), grid, keepFull);
	}

	static void applyLit(ServerLevel level, InMemoryChunkGrid grid, LongSet replaced) {
		// Uses the replaced set itself as targets and never skips full holders.
		apply(level, replaced.toLongArray(), grid, false);
	}

	/**
	 * @param keepFull whether holders listed in {@code positions} that are already full must be left
	 *     untouched
	 */
	private static void apply(ServerLevel level, long[] targets, InMemoryChunkGrid grid, boolean keepFull) {
		MinecraftServer server = level.getServer();
		// This task only gathers the holders' save futures and returns their combination, so the
		// server thread does not wait on them; the calling thread waits below.
		CompletableFuture<Void> saves =
				await(server.submit(() -> {
					ChunkMapAccessor map = (ChunkMapAccessor) level.getChunkSource().chunkMap;
					List<CompletableFuture<ChunkAccess>> pending = new ArrayList<>();

					for (long target : targets) {
						// Positions with no holder are skipped, so they contribute no future.
						var holder = holder(map, target);
						if (holder != null) {
							pending.add(holder.getChunkToSave());
						}
					}

					// With no held targets this is allOf of an empty array, which is already
					// complete.
					return CompletableFuture.allOf(pending.toArray(CompletableFuture[]::new));
				}), "server chunk list");

		// Replacement begins only after every collected save future has completed.
		await(saves, "pending chunk saves");

		for (int index = 0; index < targets.length; index += SLICE) {
			// If the server stops, the remaining slices are abandoned without error and their
			// targets stay as they were.
			if (!server.isRunning()) {
				return;
			}

			int from = index;
			// The last slice is clamped: with 40 targets, index 32 gives to = 40.
			int to = Math.min(targets.length, index + SLICE);

			await(server.submit(() -> {
						ChunkMapAccessor map = (ChunkMapAccessor) level.getChunkSource().chunkMap;

						for (int slot = from; slot < to; slot++) {
							var holder = holder(map, targets[slot]);
							// getLastAvailable yields the most advanced chunk the holder has,
							// which may still be a proto chunk.
							ChunkAccess current = holder == null ? null : holder.getLastAvailable();

							// With keepFull, holders already at full status keep their current
							// contents.
							if (keepFull && WorldChunkIO.isFull(current)) {
								continue;
							}

							// The imposter wraps a live LevelChunk; unwrapping makes the live
							// chunk itself the one overwritten.
							if (current instanceof ImposterProtoChunk imposter) {
								current = imposter.getWrapped();
							}

							if (current != null) {
								// Targets whose holder has no chunk at all are skipped.
								replace(level, current, grid.getChunk(ChunkPos.getX(targets[slot]), ChunkPos.getZ(targets[slot])));
							}
						}

						return null;
					}),
					"loaded chunk replacement");
		}
	}

	/**
	 * Writes cross-region blocks into the held chunks whose positions appear in {@code writes}. Each
	 * write only applies where the current state still matches its expected previous state.
	 */
	static void applyWrites(ServerLevel level, Map<Long, List<SeamWrites.Write>> writes) {
		MinecraftServer server = level.getServer();
		// Map keys become targets in the map's iteration order; each slice then looks its writes
		// up by the boxed key.
		long[] targets = writes.keySet().stream().mapToLong(Long::longValue).toArray();

		for (int index = 0; index < targets.length; index += SLICE) {
			if (!server.isRunning()) {
				return;
			}

			int from = index;
			int to = Math.min(targets.length, index + SLICE);

			await(server.submit(() -> {
						ChunkMapAccessor map = (ChunkMapAccessor) level.getChunkSource().chunkMap;

						for (int slot = from; slot < to; slot++) {
							var holder = holder(map, targets[slot]);
							ChunkAccess current = holder == null ? null : holder.getLastAvailable();

							if (current instanceof ImposterProtoChunk imposter) {
								current = imposter.getWrapped();
							}

							if (current != null) {
								write(level, current, writes.get(targets[slot]));
							}
						}

						return null;
					}),
					"edge writes into held chunks");
		}
	}

	/**
	 * Writes {@code writes} into {@code held}, skipping any whose current state differs from the
	 * expected previous state.
	 */
	private static void write(ServerLevel level, ChunkAccess held, List<SeamWrites.Write> writes) {
		// One mutable position is reused for every write.
		BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
		boolean unsimulatedWrite = false;

		for (SeamWrites.Write write : writes) {
			scratch.set(write.x(), write.y(), write.z());

			// Block states are compared by identity; a write is dropped if the block has changed
			// since the write was computed.
			if (held.getBlockState(scratch) != write.before()) {
				continue;
			}

			if (held instanceof LevelChunk) {
				// Flags 18 combine UPDATE_CLIENTS and UPDATE_KNOWN_SHAPE, so clients are told but
				// neighbour shapes are not recomputed.
				level.setBlock(scratch, write.after(), 18);
			} else {
				// Proto chunks are written directly; fluid positions are marked so they get
				// handled when the chunk is post-processed.
				held.setBlockState(scratch, write.after(), false);

				if (!write.after().getFluidState().isEmpty()) {
					held.markPosForPostprocessing(scratch.immutable());
				}

				unsimulatedWrite = true;
			}

			// Any block entity at the position is removed even when the write brings none; a
			// carried one is copied so the write's tag is not shared.
			held.removeBlockEntity(scratch);
			if (write.blockEntity() != null) {
				held.setBlockEntityNbt(write.blockEntity().copy());
			}
		}

		// Light and save flags are adjusted only when a direct proto write happened; live chunks
		// went through setBlock.
		if (unsimulatedWrite && !(held instanceof LevelChunk)) {
			held.setLightCorrect(false);
			held.setUnsaved(true);
		}
	}

	/**
	 * Turns timeout, interruption and task failure into IllegalStateException, restoring the
	 * interrupt flag and unwrapping the task's own exception as the cause.
	 */
	private static <T> T await(CompletableFuture<T> future, String operation) {
		try {
			return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (TimeoutException exception) {
			throw new IllegalStateException("Timed out waiting for " + operation + " (is the server thread busy?)", exception);
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for " + operation, exception);
		} catch (ExecutionException exception) {
			throw new IllegalStateException(operation + " failed", exception.getCause());
		}
	}

	/**
	 * Looks in the updating map, then the visible map, then pending unloads; returns null if none
	 * holds the position.
	 */
	private static ChunkHolder holder(ChunkMapAccessor map, long position) {
		ChunkHolder holder = map.pregen$getUpdatingChunk(position);

		if (holder == null) {
			holder = map.pregen$getVisibleChunk(position);
		}

		return holder != null ? holder : map.pregen$getPendingUnloads().get(position);
	}

	/**
	 * getChunkNow returns only already loaded full chunks, so this never triggers loading; the
	 * centre itself is not checked.
	 */
	private static boolean neighborsLoaded(ServerLevel level, ChunkPos center) {
		ServerChunkCache chunks = level.getChunkSource();

		for (int xOffset = -1; xOffset <= 1; xOffset++) {
			for (int zOffset = -1; zOffset <= 1; zOffset++) {
				if ((xOffset != 0 || zOffset != 0) && chunks.getChunkNow(center.x + xOffset, center.z + zOffset) == null) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Overwrites {@code held} in place with the equivalent contents of {@code generated}.
	 */
	private static void replace(ServerLevel level, ChunkAccess held, ProtoChunk generated) {
		LevelChunk live = held instanceof LevelChunk levelChunk ? levelChunk : null;

		// Drop the existing block entities before the generated ones are copied in.
		for (BlockPos position : List.copyOf(held.getBlockEntitiesPos())) {
			// The position set is copied first because removal changes it during iteration.
			held.removeBlockEntity(position);
		}

		if (live != null) {
			live.clearAllBlockEntities();
		}

		// Copies section references, so held ends up sharing the generated section objects; the
		// held array's length bounds the copy.
		System.arraycopy(generated.getSections(), 0, held.getSections(), 0, held.getSections().length);

		for (Map.Entry<Heightmap.Types, Heightmap> entry : generated.getHeightmaps()) {
			// Live chunks take only the heightmap types kept after FULL status; proto chunks take
			// every generated type.
			if (live == null || ChunkStatus.FULL.heightmapsAfter().contains(entry.getKey())) {
				held.setHeightmap(entry.getKey(), entry.getValue().getRawData());
			}
		}

		held.setAllStarts(generated.getAllStarts());
		held.setAllReferences(generated.getAllReferences());
		held.setBlendingData(null);
		held.setInhabitedTime(0L);
		System.arraycopy(generated.getPostProcessing(), 0, held.getPostProcessing(), 0, held.getPostProcessing().length);
		// Light sources are recomputed from the sections just copied in.
		held.initializeLightSources();
		held.setLightCorrect(generated.isLightCorrect());

		if (live != null) {
			// A throwaway LevelChunk converts the generated block entities and proto ticks into
			// level form for transfer below.
			LevelChunk fresh = new LevelChunk(level, generated, null);
			fresh.unpackTicks(level.getGameTime());
			live.unpackTicks(level.getGameTime());

			ChunkPos position = live.getPos();
			BoundingBox bounds = new BoundingBox(
					position.getMinBlockX(),
					level.getMinBuildHeight(),
					position.getMinBlockZ(),
					position.getMaxBlockX(),
					level.getMaxBuildHeight() - 1,
					position.getMaxBlockZ());
			// Level-wide scheduled ticks are cleared over the whole column, from the lowest build
			// height to one below the maximum.
			level.getBlockTicks().clearArea(bounds);
			level.getFluidTicks().clearArea(bounds);

			fresh.getBlockEntities().values().forEach(live::setBlockEntity);

			// Block entities still stored only as tags are queued on the live chunk as well.
			generated.getBlockEntityNbts().values().forEach(live::setBlockEntityNbt);

			// Move the generated block and fluid ticks over to the live chunk.
			((LevelChunkTicks) fresh.getBlockTicks()).getAll().forEach(((TickAccess) live.getBlockTicks())::schedule);
			((LevelChunkTicks) fresh.getFluidTicks()).getAll().forEach(((TickAccess) live.getFluidTicks())::schedule);

			// Registers the copied block entities with the level once they are all in place.
			live.registerAllBlockEntitiesAfterLevelLoad();

			for (int section = 0; section < live.getSections().length; section++) {
				// Each section's points of interest are reconciled against its new blocks.
				level.getPoiManager().checkConsistencyWithBlocks(
						SectionPos.of(position, live.getSectionYFromSectionIndex(section)),
						live.getSections()[section]);
			}

			// Post-process only once all eight neighboring chunks are loaded.
			if (neighborsLoaded(level, position)) {
				live.postProcessGeneration();
			}

			// Resend the whole chunk to every player tracking it.
			var packet = new ClientboundLevelChunkWithLightPacket(live, level.getChunkSource().getLightEngine(), null, null);
			// Sends to the players the chunk map lists for this position with the boundary flag
			// false.
			level.getChunkSource().chunkMap.getPlayers(position, false).forEach(player -> send(player, packet));
		} else {
			// Proto ticks are unpacked with zero time offsets because the chunk is not yet live.
			generated.getBlockEntities().values().forEach(held::setBlockEntity);
			generated.getBlockEntityNbts().values().forEach(held::setBlockEntityNbt);

			((ProtoChunkTicks) generated.getBlockTicks()).scheduledTicks().forEach(tick -> held.getBlockTicks().schedule(tick.unpack(0L, 0L)));
			((ProtoChunkTicks) generated.getFluidTicks()).scheduledTicks().forEach(tick -> held.getFluidTicks().schedule(tick.unpack(0L, 0L)));

			((ProtoChunk) held).getEntities().clear();
			// Old proto entities are discarded; generated ones are loaded and added straight to
			// the level.
			if (!generated.getEntities().isEmpty()) {
				level.addWorldGenChunkEntities(EntityType.loadEntitiesRecursive(generated.getEntities(), level));
			}

			((ProtoChunk) held).setLightEngine(level.getChunkSource().getLightEngine());
			((ProtoChunk) held).setStatus(ChunkStatus.FULL);
		}

		// Both branches mark the chunk unsaved so the new contents get written out.
		held.setUnsaved(true);
	}

	private static void send(ServerPlayer player, Packet<?> packet) {
		try {
			// RuntimeExceptions and Errors from the handle pass through unchanged; other
			// throwables are wrapped.
			SEND.invoke(player.connection, packet);
		} catch (RuntimeException | Error exception) {
			throw exception;
		} catch (Throwable exception) {
			throw new IllegalStateException(exception);
		}
	}

	private static MethodHandle findSend() {
		// Matches by signature rather than name: a public void method whose only parameter is a
		// Packet.
		for (Method method : ServerPlayerConnection.class.getMethods()) {
			if (method.getReturnType() == void.class && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Packet.class})) {
				try {
					return MethodHandles.publicLookup().unreflect(method);
				} catch (IllegalAccessException exception) {
					throw new IllegalStateException(exception);
				}
			}
		}

		throw new IllegalStateException("ServerPlayerConnection has no send(Packet)");
	}
}
