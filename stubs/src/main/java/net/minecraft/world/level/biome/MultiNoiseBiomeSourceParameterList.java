// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.biome;

/** A named set of climate parameters for a multi-noise biome source. */
public final class MultiNoiseBiomeSourceParameterList {
}
