// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level;

/** The vertical extent of a level or chunk: from the minimum build height up, height blocks tall. */
public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    /** The first height above the build range. */
    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }
}
