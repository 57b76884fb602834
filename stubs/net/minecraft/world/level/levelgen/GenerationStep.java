// Stand-in for Minecraft's GenerationStep: only what the stand-ins call.
package net.minecraft.world.level.levelgen;

public final class GenerationStep {

    private GenerationStep() {}

    /** The carving passes; the stand-in's steps run the air pass only. */
    public enum Carving {
        /**
         * Minecraft also has LIQUID here.
         */
        AIR
    }
}
