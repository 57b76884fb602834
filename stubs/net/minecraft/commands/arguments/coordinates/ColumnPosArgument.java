// Stand-in for Minecraft's ColumnPosArgument: two block coordinates, x then z.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ColumnPos;

public class ColumnPosArgument implements ArgumentType<ColumnPos> {
    public static ColumnPosArgument columnPos() {
        return new ColumnPosArgument();
    }

    public static ColumnPos getColumnPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ColumnPos.class);
    }

    @Override
    public ColumnPos parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Whole numbers only, where Minecraft also takes relative ~ and local ^ coordinates.
        int x = reader.readInt();
        if (!reader.canRead()) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Incomplete (expected 2 coordinates)");
        }
        reader.skip();
        return new ColumnPos(x, reader.readInt());
    }
}
