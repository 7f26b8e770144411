/*
 * Picks one biome per chunk from a realm's biome list. It returns either the first entry or an
 * index computed from the chunk coordinates, seed-mixed for climate-generated realms.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmBiomeMode;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class RealmBiomeResolver {

    private RealmBiomeResolver() {
    }

    public static ResourceLocation select(RealmBiomeMode mode, List<ResourceLocation> biomes, long realmSeed, int chunkX, int chunkZ) {
        if (biomes.isEmpty()) throw new IllegalArgumentException("At least one biome is required");
        if (mode == RealmBiomeMode.SINGLE_BIOME || biomes.size() == 1) return biomes.get(0);
        // Multiplication binds before xor. The hash is computed for every mode, though only
        // CLIMATE_GENERATED reads it.
        long mixed = mix(realmSeed ^ chunkX * 341873128712L ^ chunkZ * 132897987541L);
        int index = switch (mode) {
            // Produces diagonal stripes. Example: with three biomes, chunk (-1, 0) gets
            // floorMod(-1, 3) = 2.
            case BIOME_PALETTE -> Math.floorMod(chunkX + chunkZ, biomes.size());
            case CLIMATE_GENERATED -> Math.floorMod((int) (mixed >>> 24), biomes.size());
            // Arithmetic shifts group chunks into 4x4 blocks. Chunks 0 to 3 on an axis share a
            // value, and -4 to -1 give -1.
            case CUSTOM_LAYOUT -> Math.floorMod((chunkX >> 2) * 31 + (chunkZ >> 2), biomes.size());
            case VOID, SINGLE_BIOME -> 0;
        };
        return biomes.get(index);
    }

    /**
     * Xor-shift and multiply rounds spread each input bit across all 64 output bits.
     */
    static long mix(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }
}
