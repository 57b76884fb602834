// Stand-in for Minecraft's DimensionType: only what the mod and the stand-ins call.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The fixed properties of a kind of dimension. */
public record DimensionType(boolean hasSkyLight, int minY, int height) {

    /**
     * Where a dimension keeps its files under the world folder: the overworld in the folder itself,
     * the nether in DIM-1, the end in DIM1, any other in dimensions/namespace/path.
     */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        String id = dimension.location().toString();
        if (id.equals("minecraft:overworld")) {
            return worldFolder;
        }
        if (id.equals("minecraft:the_nether")) {
            return worldFolder.resolve("DIM-1");
        }
        if (id.equals("minecraft:the_end")) {
            return worldFolder.resolve("DIM1");
        }
        return worldFolder.resolve("dimensions").resolve(dimension.location().getNamespace())
                .resolve(dimension.location().getPath());
    }
}
