// Stand-in for Minecraft's BlockState: only what the mod and the stand-ins call.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.material.FluidState;

/**
 * One state of a block. There is exactly one instance per state, so states are compared by
 * identity, as the mod does.
 */
public final class BlockState {
    /** Saved as {@code {Name: "minecraft:stone"}}, the form of Minecraft's palettes. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
            ResourceLocation name = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            // Writes only Name; Minecraft also writes a Properties map for blocks whose states
            // have properties.
            return name == null
                    ? DataResult.error(() -> "Unregistered block " + state)
                    : DataResult.success(ops.createMap(Map.of(ops.createString("Name"), ops.createString(name.toString()))));
        }

        @Override
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            DataResult<T> name = ops.get(input, "Name");
            if (name.result().isEmpty()) {
                return DataResult.error(() -> "No block name in " + input);
            }
            DataResult<String> text = ops.getStringValue(name.result().get());
            // Reads no Properties, so any name gives the block's default state; Minecraft applies
            // the saved properties.
            Block block = text.result().map(ResourceLocation::tryParse).map(BuiltInRegistries.BLOCK::get).orElse(null);
            return block != null
                    ? DataResult.success(block.defaultBlockState())
                    : DataResult.error(() -> "Unknown block " + input);
        }
    };

    private final Block block;
    private final boolean air;
    private final boolean solid;
    private final FluidState fluid;

    public BlockState(Block block, boolean air, boolean solid, FluidState fluid) {
        this.block = block;
        this.air = air;
        this.solid = solid;
        this.fluid = fluid;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return air;
    }

    /** Whether entities cannot pass through: the ocean floor heightmaps look for this. */
    public boolean blocksMotion() {
        return solid;
    }

    /** No stand-in block ticks randomly. */
    public boolean isRandomlyTicking() {
        // Always false here; in Minecraft it follows the block, true for crops, for example.
        return false;
    }

    public FluidState getFluidState() {
        return fluid;
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}";
    }
}
