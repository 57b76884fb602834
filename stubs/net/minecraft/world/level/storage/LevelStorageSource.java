// Stand-in for Minecraft's LevelStorageSource: the folder of saves, and access to one world in it.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class LevelStorageSource {
    private final Path baseDir;

    private LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public static LevelStorageSource createDefault(Path savesDir) {
        return new LevelStorageSource(savesDir);
    }

    /** Opens the world {@code levelId}, making its folder when it is new. */
    public LevelStorageAccess createAccess(String levelId) throws IOException {
        // Unlike Minecraft, whose access takes a lock on the world folder and fails while another
        // access holds it, this only makes the folder.
        return new LevelStorageAccess(Files.createDirectories(baseDir.resolve(levelId)));
    }

    public class LevelStorageAccess {
        private final Path levelDirectory;

        LevelStorageAccess(Path levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.getId());
        }

        public Path getDimensionPath(ResourceKey<Level> dimension) {
            return DimensionType.getStorageFolder(dimension, levelDirectory);
        }
    }
}
