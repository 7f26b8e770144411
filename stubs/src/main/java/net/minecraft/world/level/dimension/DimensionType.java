// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

/**
 * The fixed properties of a kind of dimension: a fixed time of day when present, sky light, a
 * ceiling, whether beds work, the build range from minY up height blocks, and whether raids can
 * start.
 */
public record DimensionType(
        OptionalLong fixedTime,
        boolean hasSkyLight,
        boolean hasCeiling,
        boolean bedWorks,
        int minY,
        int height,
        boolean hasRaids
) {
}
