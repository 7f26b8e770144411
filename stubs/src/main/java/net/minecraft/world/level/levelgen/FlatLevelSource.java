// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * A generator of flat layers, as a dimension JSON with the minecraft:flat generator names them:
 * one state per height from the level's minimum up, air above, and one biome everywhere.
 */
public class FlatLevelSource extends net.minecraft.world.level.chunk.ChunkGenerator {
    private final List<BlockState> layers;

    public FlatLevelSource(List<BlockState> layers, Holder<Biome> biome) {
        super(new FixedBiomeSource(biome));
        this.layers = List.copyOf(layers);
    }

    @Override
    public void fillFromNoise(LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        for (int index = 0; index < sections.length; index++) {
            BlockState[] states = new BlockState[16];
            boolean uniform = true;
            for (int y = 0; y < 16; y++) {
                int layer = (index << 4) + y;
                states[y] = layer < layers.size() ? layers.get(layer) : Blocks.AIR.defaultBlockState();
                uniform &= states[y] == states[0];
            }
            LevelChunkSection section = new LevelChunkSection(states[0]);
            if (!uniform) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            section.setBlockState(x, y, z, states[y]);
                        }
                    }
                }
            }
            sections[index] = section;
        }
    }
}
