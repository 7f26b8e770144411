// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.biome;

import net.minecraft.core.HolderGetter;

/** The End's biome layout; the stand-in keeps the biome lookup and picks none. */
public class TheEndBiomeSource extends BiomeSource {
    private final HolderGetter<Biome> biomes;

    private TheEndBiomeSource(HolderGetter<Biome> biomes) {
        this.biomes = biomes;
    }

    public static TheEndBiomeSource create(HolderGetter<Biome> biomes) {
        return new TheEndBiomeSource(biomes);
    }
}
