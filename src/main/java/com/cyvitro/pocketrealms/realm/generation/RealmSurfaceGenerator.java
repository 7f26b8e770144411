/*
 * Reshapes the top of one realm chunk after its terrain exists, working out every height from the
 * seed and coordinates rather than from neighbouring chunks. apply always calls applyNativeSurface
 * first. That swaps the palette's surface and subsurface blocks near each column's target top for
 * foundation blocks, rebuilds two heightmaps and runs the noise generator's decoration step
 * through a RealmFeatureWorld. If BEACHES or RIVERS is enabled and the preset is neither CAVERN
 * nor floating, apply then visits each column of the chunk that lies inside the bounds. It either
 * cuts a river channel or lays beach blocks there. River placement depends only on seed and
 * coordinates through riverDistance, so channels meet up across chunk borders.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmTerrainPreset;
import com.cyvitro.pocketrealms.creation.RealmWorldFeature;
import com.cyvitro.pocketrealms.creation.RealmWorldTypes;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Reworks the generated surface of a realm chunk: re-covers the native surface with the realm's
 * palette, runs biome decoration, and then carves rivers and lays beaches where requested.
 */
public final class RealmSurfaceGenerator {

    private RealmSurfaceGenerator() {
    }

    public static void apply(
            ServerLevel level, ChunkAccess chunk, RealmDraftConfiguration configuration,
            RealmBounds bounds, long seed, int chunkX, int chunkZ) {
        // The public entry always uses the moderated river style, which lowers banks gradually
        // through riverFloor instead of cutting fixed-depth channels.
        apply(level, chunk, configuration, bounds, seed, chunkX, chunkZ, true);
    }

    static void apply(
            ServerLevel level, ChunkAccess chunk, RealmDraftConfiguration configuration,
            RealmBounds bounds, long seed, int chunkX, int chunkZ, boolean moderated) {
        applyNativeSurface(level, chunk, configuration, bounds, seed);

        boolean beaches = configuration.features().contains(RealmWorldFeature.BEACHES);
        boolean rivers = configuration.features().contains(RealmWorldFeature.RIVERS);
        if (!beaches && !rivers) return;
        RealmTerrainPreset preset = RealmTerrainShaper.effectivePreset(configuration);
        // Cavern presets and floating or void presets skip rivers and beaches entirely, even when
        // those features are selected.
        if (preset == RealmTerrainPreset.CAVERN || RealmTerrainShaper.floating(preset)) return;

        RealmBlockPalette palette = RealmBlockPalette.forType(configuration.worldDimensionType());
        // Each of the four dimension types gets its own beach, beach base and river-bed block; END
        // and AETHER reuse palette blocks.
        BlockState beach = switch (configuration.worldDimensionType()) {
            case OVERWORLD -> Blocks.f_49992_.m_49966_();
            case NETHER -> Blocks.f_50135_.m_49966_();
            case END, AETHER -> palette.subsurface();
        };
        BlockState beachBase = switch (configuration.worldDimensionType()) {
            case OVERWORLD -> Blocks.f_50062_.m_49966_();
            case NETHER -> Blocks.f_50136_.m_49966_();
            case END, AETHER -> palette.foundation();
        };
        BlockState riverBed = switch (configuration.worldDimensionType()) {
            case OVERWORLD -> Blocks.f_49994_.m_49966_();
            case NETHER -> Blocks.f_50730_.m_49966_();
            case END, AETHER -> palette.foundation();
        };

        // Clips the chunk's 16 by 16 block square to the realm bounds. If they do not overlap, min
        // exceeds max and both loops run zero times.
        int minX = Math.max(bounds.minX(), chunkX << 4);
        int maxX = Math.min(bounds.maxX(), (chunkX << 4) + 15);
        int minZ = Math.max(bounds.minZ(), chunkZ << 4);
        int maxZ = Math.min(bounds.maxZ(), (chunkZ << 4) + 15);
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // The surface is recomputed from the preset rather than read from the chunk, so it
                // matches what the shaper produced; Integer.MIN_VALUE marks a void column.
                int surface = RealmTerrainShaper.targetSurface(
                        preset, bounds, seed, x, z, RealmTerrainShaper.SEA_LEVEL);
                if (surface == Integer.MIN_VALUE) continue;
                // Only reachable when moderated is false. When it is true, the later riverFloor
                // branch handles rivers instead.
                if (!moderated && rivers && river(seed, x, z) && surface > bounds.minY() + 8) {
                    // The bed sits 3 below the surface but never above 60 or below minY+2.
                    // Example: surface 70 gives bed 60, then 61..63 become fluid and 64..70 become
                    // f_50016_.
                    int bed = Math.max(bounds.minY() + 2, Math.min(surface - 3,
                            RealmTerrainShaper.SEA_LEVEL - 3));
                    for (int y = bed + 1; y <= Math.max(surface, RealmTerrainShaper.SEA_LEVEL); y++) {
                        chunk.m_6978_(position.m_122178_(x, y, z), y <= RealmTerrainShaper.SEA_LEVEL
                                ? palette.fluid() : Blocks.f_50016_.m_49966_(), false);
                    }
                    chunk.m_6978_(position.m_122178_(x, bed, z), riverBed, false);
                    continue;
                }
                // With moderated off, riverFloor equals surface, so the branch below never fires.
                int riverFloor = moderated && rivers ? riverFloor(seed, x, z, surface) : surface;
                if (riverFloor < surface && riverFloor >= bounds.minY() + 2) {
                    int bed = riverFloor;
                    // The bank states are read before the column is cleared. A dry bed can then
                    // keep the column's own top cover; if those positions are air by m_60795_, the
                    // blocks at bed and bed-1 are used instead.
                    BlockState bankSurface = chunk.m_8055_(position.m_122178_(x, surface, z));
                    BlockState bankBase = chunk.m_8055_(position.m_122178_(x, surface - 1, z));
                    if (bankSurface.m_60795_()) {
                        bankSurface = chunk.m_8055_(position.m_122178_(x, bed, z));
                    }
                    if (bankBase.m_60795_()) {
                        bankBase = chunk.m_8055_(position.m_122178_(x, bed - 1, z));
                    }
                    for (int y = bed + 1; y <= surface; y++) {
                        chunk.m_6978_(position.m_122178_(x, y, z), y <= RealmTerrainShaper.SEA_LEVEL
                                ? palette.fluid() : Blocks.f_50016_.m_49966_(), false);
                    }
                    // Below sea level the bed becomes riverBed under the fluid. At or above it the
                    // bank cover is moved down, and bankBase goes beneath it.
                    chunk.m_6978_(position.m_122178_(x, bed, z),
                            bed < RealmTerrainShaper.SEA_LEVEL ? riverBed : bankSurface, false);
                    if (bed >= RealmTerrainShaper.SEA_LEVEL) {
                        chunk.m_6978_(position.m_122178_(x, bed - 1, z), bankBase, false);
                    }
                    continue;
                }
                // Beaches cover surfaces from 59 to 67 with SEA_LEVEL 63. The beach block goes on
                // top, and up to three beachBase blocks below it, never under minY.
                if (beaches && Math.abs(surface - RealmTerrainShaper.SEA_LEVEL) <= 4) {
                    chunk.m_6978_(position.m_122178_(x, surface, z), beach, false);
                    for (int y = Math.max(bounds.minY(), surface - 3); y < surface; y++) {
                        chunk.m_6978_(position.m_122178_(x, y, z), beachBase, false);
                    }
                }
            }
        }
        chunk.m_8092_(true);
    }

    private static void applyNativeSurface(
            ServerLevel level, ChunkAccess chunk, RealmDraftConfiguration configuration,
            RealmBounds bounds, long seed) {
        ChunkGenerator source = RealmWorldTypes.generator(level, configuration.worldDimensionType());
        // Generators that are not noise based skip all of this, including the heightmap rebuild.
        if (!(source instanceof NoiseBasedChunkGenerator generator)) return;
        RealmBlockPalette palette = RealmBlockPalette.forType(configuration.worldDimensionType());
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        // Columns are limited to where the bounds overlap the range reported by the chunk
        // position, just as in apply.
        for (int x = Math.max(bounds.minX(), chunk.m_7697_().m_45604_());
             x <= Math.min(bounds.maxX(), chunk.m_7697_().m_45608_()); x++) {
            for (int z = Math.max(bounds.minZ(), chunk.m_7697_().m_45605_());
                 z <= Math.min(bounds.maxZ(), chunk.m_7697_().m_45609_()); z++) {
                int top = RealmTerrainShaper.targetSurface(
                        configuration.effectiveTerrainPreset(), bounds, seed, x, z,
                        RealmTerrainShaper.SEA_LEVEL);
                if (top == Integer.MIN_VALUE) continue;
                // The top is kept at least 8 below the dimension type's terrainMaxY.
                top = Math.min(top, RealmWorldTypes.terrainMaxY(configuration.worldDimensionType()) - 8);
                // Replace the native surface cover near the target top with the realm's foundation blocks.
                for (int y = Math.max(bounds.minY(), top - 2); y <= top; y++) {
                    BlockState surfaceState = chunk.m_8055_(position.m_122178_(x, y, z));
                    // Only exact surface or subsurface states are swapped, so fluids, air and
                    // other blocks within these three layers stay as they are.
                    if (surfaceState.equals(palette.surface())
                            || surfaceState.equals(palette.subsurface())) {
                        chunk.m_6978_(position, palette.foundationAt(seed, x, y, z), false);
                    }
                }
            }
        }
        // The two heightmaps are rebuilt after the edits above and before the generator call
        // below.
        EnumSet<Heightmap.Types> maps = EnumSet.of(
                Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG);
        for (Heightmap.Types map : maps) chunk.m_6511_(map, new Heightmap(chunk, map).m_64239_());
        Heightmap.m_64256_(chunk, maps);
        // try-with-resources closes the world even if the generator call throws; finish() runs
        // only when it returns normally.
        try (RealmFeatureWorld world = new RealmFeatureWorld(level, bounds,
                configuration.worldDimensionType(), seed, false, chunk.m_7697_())) {
            generator.m_224261_(
                    world.m_6325_(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_),
                    new WorldGenerationContext(generator, level),
                    RealmGenerationContext.randomState(level, configuration.worldDimensionType(), seed),
                    level.m_215010_(), world.m_7062_(),
                    level.m_9598_().m_175515_(Registries.f_256952_), Blender.m_190153_());
            world.finish();
        }
        chunk.m_8092_(true);
    }

    static boolean river(long seed, int x, int z) {
        // A column is river when the smoothed distance to the noise zero line is under 0.055.
        return riverDistance(seed, x, z) < 0.055D;
    }

    static int riverFloor(long seed, int x, int z, int surface) {
        int sea = RealmTerrainShaper.SEA_LEVEL;
        // Only surfaces from 60 up to 70 are lowered; anything else is returned unchanged.
        if (surface < sea - 3 || surface >= sea + 8) return surface;
        // The bank factor is 1 on the zero line and falls to 0 at distance 0.16, smoothed by
        // smoothstep in the next line.
        double bank = Math.max(0D, 1D - riverDistance(seed, x, z) / 0.16D);
        bank = bank * bank * (3D - 2D * bank);
        // Higher ground is lowered less. Example: surface 66 on the river line gives upland 0.625
        // and depth min(6, 6)*0.625 = 3.75, which rounds to 4, so the floor is 62.
        double upland = Math.max(0D, Math.min(1D, (sea + 8 - surface) / 8D));
        return surface - (int) Math.round(Math.min(6, surface - (sea - 3)) * bank * upland);
    }

    private static double riverDistance(long seed, int x, int z) {
        // Two noise layers with their own seed salts, at scales 180 and 54, are mixed with the
        // detail weighted 0.18. Taking the absolute value turns the zero crossings into river
        // lines.
        double primary = RealmTerrainShaper.noise(seed ^ 0x71e3L, x, z, 180);
        double detail = RealmTerrainShaper.noise(seed ^ 0x4f9939L, x, z, 54);
        return Math.abs(primary + detail * 0.18D);
    }
}
