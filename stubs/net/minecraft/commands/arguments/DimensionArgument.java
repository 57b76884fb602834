// Stand-in for Minecraft's DimensionArgument: a dimension id, looked up among the server's levels.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class DimensionArgument implements ArgumentType<ResourceLocation> {
    public static DimensionArgument dimension() {
        return new DimensionArgument();
    }

    public static ServerLevel getDimension(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        ResourceLocation id = context.getArgument(name, ResourceLocation.class);
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) {
            throw new CommandSyntaxException("Unknown dimension '" + id + "'");
        }
        return level;
    }

    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Minecraft reads the id with ResourceLocation.read, taking the characters a resource
        // location allows; this stub takes an unquoted string instead.
        String id = reader.readUnquotedString();
        try {
            return new ResourceLocation(id);
        } catch (RuntimeException invalid) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid ID: " + id);
        }
    }
}
