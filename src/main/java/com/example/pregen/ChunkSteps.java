/*
 * Chooses, once per class load, between two ways of running a chunk generation step and reading a
 * proto chunk's block entity NBT. Calls.find probes for the newer generation API through
 * PreGenMod.runtimeNames and builds method handles for it. When that API is present, of returns
 * Modern, which builds one context object and invokes the handles. Otherwise it returns Legacy,
 * which keeps the four constructor arguments and hands them to LegacyCalls on every call. Callers
 * use only the abstract methods, so neither path leaks out of this class.
 */
package com.example.pregen;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The generation calls whose shape Minecraft changed in 1.20.5. When the WorldGenContext
 * of 1.20.5 and later is present, the modern path builds it and invokes the new calls
 * reflectively; otherwise {@link LegacyCalls} makes the older calls directly.
 */
abstract class ChunkSteps {
    /**
     * Resolved once when the class initializes, and shared by every instance; null selects Legacy.
     * If find throws, class initialization fails, so no ChunkSteps can be made at all.
     */
    private static final Modern.Calls MODERN = Modern.Calls.find();

    /**
     * Callers never choose a path: the shared MODERN decides it, so every ChunkSteps made in one
     * run takes the same path.
     */
    static ChunkSteps of(
            ServerLevel level,
            ChunkGenerator generator,
            StructureTemplateManager templates,
            ThreadedLevelLightEngine light) {
        return MODERN != null
                ? new Modern(MODERN, level, generator, templates, light)
                : new Legacy(level, generator, templates, light);
    }

    /**
     * Returns the step's future with its element type erased to Object, because the two paths'
     * futures hold different result types.
     */
    abstract java.util.concurrent.CompletableFuture<Object> generate(
            ChunkStatus status, Executor executor, List<ChunkAccess> cache);

    /**
     * The modern call also needs registries; Modern supplies them, so callers pass only the chunk
     * and position.
     */
    abstract net.minecraft.nbt.CompoundTag blockEntityNbt(ProtoChunk chunk, net.minecraft.core.BlockPos pos);

    /** Whether generation needs the biomes of neighbouring chunks. */
    abstract boolean needsNeighborBiomes();

    /**
     * The older calls take level, generator, templates and light on every call, so this class
     * keeps them and forwards them unchanged.
     */
    private static final class Legacy extends ChunkSteps {
        private final ServerLevel level;
        private final ChunkGenerator generator;
        private final StructureTemplateManager templates;
        private final ThreadedLevelLightEngine light;

        Legacy(
                ServerLevel level,
                ChunkGenerator generator,
                StructureTemplateManager templates,
                ThreadedLevelLightEngine light) {
            this.level = level;
            this.generator = generator;
            this.templates = templates;
            this.light = light;
        }

        @Override
        java.util.concurrent.CompletableFuture<Object> generate(
                ChunkStatus status, Executor executor, List<ChunkAccess> cache) {
            return LegacyCalls.generate(status, executor, level, generator, templates, light, cache);
        }

        @Override
        net.minecraft.nbt.CompoundTag blockEntityNbt(
                ProtoChunk chunk, net.minecraft.core.BlockPos pos) {
            return LegacyCalls.blockEntityNbt(chunk, pos);
        }

        @Override
        boolean needsNeighborBiomes() {
            return false;
        }
    }

    /**
     * The context is built once in the constructor and reused for every generate call on this
     * instance.
     */
    private static final class Modern extends ChunkSteps {
        private final Calls calls;
        private final Object context;
        private final net.minecraft.core.HolderLookup.Provider registries;

        Modern(
                Calls calls,
                ServerLevel level,
                ChunkGenerator generator,
                StructureTemplateManager templates,
                ThreadedLevelLightEngine light) {
            this.calls = calls;
            // Captured here because the modern block entity NBT call needs a HolderLookup.Provider
            // that callers do not pass.
            this.registries = level.registryAccess();
            try {
                // MethodHandle.invoke converts the typed arguments to the constructor's parameter
                // types; any failure becomes an IllegalStateException, so a Modern never exists
                // without a context.
                this.context = calls.context.invoke(level, generator, templates, light);
            } catch (Throwable failure) {
                throw new IllegalStateException("Could not create Minecraft's WorldGenContext", failure);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        java.util.concurrent.CompletableFuture<Object> generate(
                ChunkStatus status, Executor executor, List<ChunkAccess> cache) {
            try {
                // The handle comes from findVirtual, so the receiving ChunkStatus goes first, then
                // the context, executor, pass-through proxy and cache, in the order of the
                // looked-up MethodType.
                return (java.util.concurrent.CompletableFuture<Object>) calls.generate.invoke(
                        status, context, executor, calls.toFullChunk, cache);
            } catch (RuntimeException | Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new IllegalStateException(failure);
            }
        }

        @Override
        net.minecraft.nbt.CompoundTag blockEntityNbt(
                ProtoChunk chunk, net.minecraft.core.BlockPos pos) {
            try {
                // Receiver chunk first, then the position and the registries captured in the
                // constructor.
                return (net.minecraft.nbt.CompoundTag) calls.blockEntityNbt.invoke(
                        chunk, pos, registries);
            } catch (RuntimeException | Error failure) {
                // Same split as in generate: runtime failures keep their type, checked ones are
                // wrapped.
                throw failure;
            } catch (Throwable failure) {
                throw new IllegalStateException(failure);
            }
        }

        @Override
        boolean needsNeighborBiomes() {
            return true;
        }

        /** Handles to the generation calls of 1.20.5 and later, found through the runtime names. */
        record Calls(
                MethodHandle context,
                MethodHandle generate,
                Object toFullChunk,
                MethodHandle blockEntityNbt) {

            /**
             * Three outcomes: null when no runtime names are loaded, null when either newer class
             * is absent, and an IllegalStateException when both classes exist but a constructor or
             * method does not match.
             */
            static Calls find() {
                var names = PreGenMod.runtimeNames;
                // Without runtime names the mapped names cannot be translated, so the legacy path
                // is taken.
                if (names == null) {
                    return null;
                }
                Class<?> contextType;
                Class<?> toFullType;
                try {
                    // Initialize is false, so checking for the class does not run its static
                    // initializers.
                    contextType = Class.forName(
                            names.className("net.minecraft.class_9312"), false, ChunkSteps.class.getClassLoader());
                    toFullType = Class.forName(
                            names.className("net.minecraft.class_9311"), false, ChunkSteps.class.getClassLoader());
                } catch (ClassNotFoundException olderMinecraft) {
                    // Before 1.20.5 these classes are not there.
                    return null;
                }
                try {
                    // publicLookup finds only public members, so the constructor and both methods
                    // must be public.
                    var lookup = MethodHandles.publicLookup();
                    var context = lookup.findConstructor(
                            contextType,
                            MethodType.methodType(
                                    void.class,
                                    ServerLevel.class,
                                    ChunkGenerator.class,
                                    StructureTemplateManager.class,
                                    ThreadedLevelLightEngine.class));
                    // Translates the owner, name and descriptor into the name the method has at
                    // run time.
                    var generateName = names.methodName(
                            "net.minecraft.class_2806",
                            "method_12154",
                            "(Lnet/minecraft/class_9312;Ljava/util/concurrent/Executor;"
                                    + "Lnet/minecraft/class_9311;Ljava/util/List;)Ljava/util/concurrent/CompletableFuture;");
                    // The handle's type gains the ChunkStatus receiver as its first parameter,
                    // which is why generate passes status first.
                    var generate = lookup.findVirtual(
                            ChunkStatus.class,
                            generateName,
                            MethodType.methodType(
                                    java.util.concurrent.CompletableFuture.class,
                                    contextType,
                                    Executor.class,
                                    toFullType,
                                    List.class));
                    var nbtName = names.methodName(
                            "net.minecraft.class_2839",
                            "method_20598",
                            "(Lnet/minecraft/class_2338;"
                                    + "Lnet/minecraft/class_7225$class_7874;)Lnet/minecraft/class_2487;");
                    // Looked up with HolderLookup.Provider as the second parameter; a different
                    // signature ends in the IllegalStateException below.
                    var blockEntityNbt = lookup.findVirtual(
                            ProtoChunk.class,
                            nbtName,
                            MethodType.methodType(
                                    net.minecraft.nbt.CompoundTag.class,
                                    net.minecraft.core.BlockPos.class,
                                    net.minecraft.core.HolderLookup.Provider.class));
                    // Any call on the interface other than the Object methods answers with
                    // a completed future of its first argument.
                    var toFullChunk = Proxy.newProxyInstance(
                            toFullType.getClassLoader(),
                            new Class<?>[] {toFullType},
                            (proxy, method, args) -> switch (method.getName()) {
                                // Identity equality and identity hash code keep the proxy
                                // consistent if it is put in a hash set or map.
                                case "equals" -> proxy == args[0];
                                case "hashCode" -> System.identityHashCode(proxy);
                                case "toString" -> "Ultra Fast Pregen ToFullChunk";
                                // The chunk given as the first argument comes straight back in an
                                // already completed future, so a step that asks for the full chunk
                                // never waits.
                                default -> java.util.concurrent.CompletableFuture.completedFuture(args[0]);
                            });
                    // All four parts are ready here; any reflective or runtime failure above skips
                    // this line.
                    return new Calls(context, generate, toFullChunk, blockEntityNbt);
                } catch (ReflectiveOperationException | RuntimeException failure) {
                    // Reached only after both classes were found, so this is not a silent fall
                    // back to the legacy path but a hard failure.
                    throw new IllegalStateException(
                            "This Minecraft has WorldGenContext (1.20.5 or later) but not the"
                                    + " ChunkStatus.generate and ProtoChunk.getBlockEntityNbtForSaving"
                                    + " of 1.20.5 and 1.20.6",
                            failure);
                }
            }
        }
    }
}
