// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;

/** The level the client shows; the client runtime provides it. */
public abstract class ClientLevel extends Level implements BlockAndTintGetter {
    protected ClientLevel(net.minecraft.resources.ResourceKey<Level> dimension,
            net.minecraft.world.level.dimension.DimensionType dimensionType) {
        super(dimension, dimensionType, true);
    }
}
