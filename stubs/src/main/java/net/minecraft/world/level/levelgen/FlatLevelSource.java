// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.BiomeSource;

/** A generator of flat layers, as a dimension JSON with the minecraft:flat generator names them. */
public class FlatLevelSource extends net.minecraft.world.level.chunk.ChunkGenerator {
    public FlatLevelSource(BiomeSource biomeSource) {
        super(biomeSource);
    }
}
