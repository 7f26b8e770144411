// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Blocks with what drawing them needs: face shading, tints and light. */
public interface BlockAndTintGetter extends BlockGetter {
    float getShade(Direction direction, boolean shade);

    LevelLightEngine getLightEngine();

    int getBlockTint(BlockPos position, ColorResolver colorResolver);

    int getBrightness(LightLayer layer, BlockPos position);

    int getRawBrightness(BlockPos position, int ambientDarkening);
}
