// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;

/** Vanilla's noise terrain generator; the stand-in keeps its settings and runs no noise. */
public class NoiseBasedChunkGenerator extends net.minecraft.world.level.chunk.ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    /** Vanilla's noise terrain is not stood in; no level of the stand-in uses this generator. */
    @Override
    public void fillFromNoise(net.minecraft.world.level.chunk.LevelChunk chunk) {
        throw new UnsupportedOperationException("Noise terrain generation is not stood in");
    }
}
