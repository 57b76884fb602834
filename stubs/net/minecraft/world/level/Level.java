// Stand-in for Minecraft's Level: what every level has, only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.ServerLevelData;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("the_nether"));
    /** The moon's brightness in each of its eight phases, from full to new and back. */
    private static final float[] MOON_BRIGHTNESS_PER_PHASE = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};

    protected final ServerLevelData levelData;
    private final ResourceKey<Level> dimension;
    private final Holder<DimensionType> dimensionTypeRegistration;
    private final RegistryAccess registryAccess;
    private final WorldBorder worldBorder = new WorldBorder();

    protected Level(ServerLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess,
            Holder<DimensionType> dimensionTypeRegistration) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionTypeRegistration = dimensionTypeRegistration;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionTypeRegistration.value();
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return dimensionTypeRegistration;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public int getHeight() {
        return dimensionType().height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType().minY();
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public BlockPos getSharedSpawnPos() {
        return new BlockPos(levelData.getXSpawn(), levelData.getYSpawn(), levelData.getZSpawn());
    }

    public long getGameTime() {
        return levelData.getGameTime();
    }

    public long getDayTime() {
        return levelData.getDayTime();
    }

    public float getMoonBrightness() {
        return MOON_BRIGHTNESS_PER_PHASE[(int) (getDayTime() / 24000L % 8L + 8L) % 8];
    }

    /** A dedicated server's difficulty as its properties file ships it. */
    public Difficulty getDifficulty() {
        // This is always EASY, unlike Minecraft's, which returns the difficulty stored in the
        // level data.
        return Difficulty.EASY;
    }
}
