/*
 * Decorates one realm chunk in two passes, both driven by a single random stream derived from the
 * seed and chunk coordinates. First, optional synthetic extras (fluid pockets, a spring, a
 * waterfall column) are written directly into the chunk. Then every placed feature of every biome
 * found in the chunk's sections is gathered per decoration step and filtered by the selected realm
 * features. The filtered features run against a RealmFeatureWorld and a RealmPlacementGenerator.
 * All direct writes are clipped to both the realm bounds and the current chunk.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmTerrainPreset;
import com.cyvitro.pocketrealms.creation.RealmWorldFeature;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Runs vanilla biome decoration and selected synthetic extras inside an isolated realm-local world wrapper.
 */
public final class RealmDecorationGenerator {
    /**
     * Static-only holder; never instantiated.
     */
    private RealmDecorationGenerator() {
    }

    /**
     * Populates one prepared terrain chunk with selected biome and synthetic decorative features.
     */
    public static void apply(ServerLevel level, ChunkAccess chunk, RealmDraftConfiguration configuration, RealmBounds bounds, long seed, int chunkX, int chunkZ) {
        // The public entry point always enables the synthetic extras.
        apply(level, chunk, configuration, bounds, seed, chunkX, chunkZ, true);
    }

    /**
     * Package-private variant that can skip the synthetic extras; the placement generator receives
     * the inverted flag.
     */
    static void apply(ServerLevel level, ChunkAccess chunk, RealmDraftConfiguration configuration, RealmBounds bounds, long seed, int chunkX, int chunkZ, boolean syntheticExtras) {
        Set<RealmWorldFeature> selected = configuration.features();
        // With no selected features nothing is drawn from the random stream and the chunk is left
        // untouched.
        if (selected.isEmpty()) {
            return;
        }

        // Mixing each chunk coordinate with its own large constant gives every chunk a distinct
        // yet repeatable stream for a given seed. The extras below draw from this same stream
        // before the biome pass, so toggling an extra shifts the values later biome features see.
        RandomSource random = RandomSource.m_216335_(seed ^ chunkX * 7146057691288625177L ^ chunkZ * -7046029254386353131L ^ 0xdec0a7eL);
        if (syntheticExtras && selected.contains(RealmWorldFeature.UNDERGROUND_LAKES)) {
            pocket(chunk, bounds, random, RealmBlockPalette.forType(configuration.worldDimensionType()).fluid(), false);
        }
        if (syntheticExtras && selected.contains(RealmWorldFeature.LAVA_LAKES)) {
            pocket(chunk, bounds, random, Blocks.f_49991_.m_49966_(), false);
        }
        if (syntheticExtras && selected.contains(RealmWorldFeature.SPRINGS)) {
            spring(chunk, bounds, configuration, random);
        }
        if (syntheticExtras && selected.contains(RealmWorldFeature.WATERFALLS)) {
            waterfall(chunk, bounds, configuration, seed, random);
        }

        // The wrapper is closed by try-with-resources, but finish is called explicitly first so
        // its work completes before closing.
        try (RealmFeatureWorld world = new RealmFeatureWorld(level, bounds, configuration.worldDimensionType(), seed, false, chunk.m_7697_())) {
            ChunkGenerator generator = new RealmPlacementGenerator(level, configuration, bounds, !syntheticExtras);
            // A LinkedHashSet keeps first-seen order and collapses biomes repeated across
            // sections.
            Set<Holder<Biome>> biomes = new LinkedHashSet<>();
            for (LevelChunkSection section : chunk.m_7103_()) {
                section.m_187996_().m_196879_(biomes::add);
            }
            for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
                // Collecting the union per step means a feature shared by two biomes in the chunk
                // runs only once per step.
                Set<Holder<PlacedFeature>> features = new LinkedHashSet<>();
                for (Holder<Biome> biome : biomes) {
                    List<HolderSet<PlacedFeature>> steps = biome.m_203334_().m_47536_().m_47818_();
                    // A biome may list fewer steps than the enum has values; such steps contribute
                    // nothing for that biome.
                    if (step.ordinal() < steps.size()) {
                        steps.get(step.ordinal()).forEach(features::add);
                    }
                }
                placeStep(world, generator, random, chunkX, chunkZ, features, step, selected);
            }
            world.finish();
        }
        chunk.m_8092_(true);
    }

    private static void placeStep(RealmFeatureWorld world, ChunkGenerator generator, RandomSource random, int chunkX, int chunkZ, Set<Holder<PlacedFeature>> features, GenerationStep.Decoration step, Set<RealmWorldFeature> selected) {
        // Shifting by 4 turns chunk coordinates into block coordinates, e.g. chunkX 3 gives 48 and
        // chunkX -1 gives -16.
        BlockPos origin = new BlockPos(chunkX << 4, generator.m_142062_(), chunkZ << 4);
        for (Holder<PlacedFeature> holder : features) {
            // Features without a registry key get an empty path, so only the step-level rules in
            // include can admit them.
            String path = holder.m_203543_().map(key -> key.m_135782_().m_135815_()).orElse("");
            // Ore features are skipped here in every step regardless of the selection.
            if (include(step, path, selected) && !RealmOreGenerator.isOreFeature(holder.m_203334_())) {
                try {
                    holder.m_203334_().m_226377_(world, generator, random, origin);
                } catch (RuntimeException failure) {
                    String id = holder.m_203543_().map(key -> key.m_135782_().toString()).orElse("<inline>");
                    // Wraps the failure with the feature id, chunk and step, so one broken feature
                    // aborts the whole chunk with context.
                    throw new IllegalStateException("Selected biome feature failed: " + id + " at chunk [" + chunkX + ", " + chunkZ + "] during " + step, failure);
                }
            }
        }
    }

    /**
     * Check order matters: geode paths in LOCAL_MODIFICATIONS are decided by GEODES before the
     * broader LOCAL_MODIFICATIONS rule would tie them to VEGETATION.
     */
    private static boolean include(GenerationStep.Decoration step, String path, Set<RealmWorldFeature> selected) {
        if (step == GenerationStep.Decoration.LAKES) {
            return selected.contains(RealmWorldFeature.LAKES);
        }
        if (step == GenerationStep.Decoration.LOCAL_MODIFICATIONS && path.contains("geode")) {
            return selected.contains(RealmWorldFeature.GEODES);
        }
        if (step == GenerationStep.Decoration.FLUID_SPRINGS) {
            return selected.contains(RealmWorldFeature.SPRINGS);
        }
        if (step == GenerationStep.Decoration.RAW_GENERATION
                || step == GenerationStep.Decoration.LOCAL_MODIFICATIONS
                || step == GenerationStep.Decoration.SURFACE_STRUCTURES
                || step == GenerationStep.Decoration.TOP_LAYER_MODIFICATION
                || step == GenerationStep.Decoration.UNDERGROUND_DECORATION) {
            return selected.contains(RealmWorldFeature.VEGETATION);
        }
        // Steps not named above, such as UNDERGROUND_ORES or STRONGHOLDS, are always excluded.
        if (step != GenerationStep.Decoration.VEGETAL_DECORATION) {
            return false;
        }
        if (selected.contains(RealmWorldFeature.VEGETATION)) {
            return true;
        }
        // Name matching is by substring, so with only FLOWERS selected a path like
        // "flower_default" passes but a grass patch does not.
        if (selected.contains(RealmWorldFeature.FLOWERS) && (path.contains("flower") || path.contains("meadow"))) {
            return true;
        }
        if (selected.contains(RealmWorldFeature.MUSHROOMS) && path.contains("mushroom")) {
            return true;
        }
        // With only LARGE_TREES selected, any vegetal path containing "tree", "forest" or "mega"
        // qualifies.
        return selected.contains(RealmWorldFeature.LARGE_TREES) && (path.contains("tree") || path.contains("forest") || path.contains("mega"));
    }

    private static void pocket(ChunkAccess chunk, RealmBounds bounds, RandomSource random, BlockState fluid, boolean surface) {
        // Non-surface pockets return early unless random.m_188503_(16) yields 0, so most chunks
        // draw only this one value.
        if (!surface && random.m_188503_(16) != 0) {
            return;
        }
        int cx = chunk.m_7697_().m_45604_() + 4 + random.m_188503_(8);
        int cz = chunk.m_7697_().m_45605_() + 4 + random.m_188503_(8);
        // The centre is clamped into the bounds: minY 0 and maxY 100 give 48, while minY 40 and
        // maxY 60 give max(50, 48) = 50.
        int cy = surface ? 61 : Math.max(bounds.minY() + 10, Math.min(48, bounds.maxY() - 10));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                for (int dy = -2; dy <= 2; dy++) {
                    // Keeps cells inside an ellipsoid with radii 4, 4 and 2: dx 4, dz 0 gives
                    // exactly 1.0 and is kept, while dx 3, dz 3 gives 1.125 and is skipped.
                    if (dx * dx / 16.0d + dz * dz / 16.0d + dy * dy / 4.0d > 1.0d) {
                        continue;
                    }
                    int x = cx + dx;
                    int y = cy + dy;
                    int z = cz + dz;
                    if (!insideChunkAndRealm(chunk, bounds, x, y, z)) {
                        continue;
                    }
                    // Cells at or below the centre layer get the fluid; the upper layers get the
                    // other block, leaving the fluid capped.
                    chunk.m_6978_(pos.m_122178_(x, y, z), dy <= 0 ? fluid : Blocks.f_50627_.m_49966_(), false);
                }
            }
        }
    }

    private static void spring(ChunkAccess chunk, RealmBounds bounds, RealmDraftConfiguration configuration, RandomSource random) {
        RealmBlockPalette palette = RealmBlockPalette.forType(configuration.worldDimensionType());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Up to four tries; the first eligible position gets the fluid and the method returns, so
        // at most one block is placed.
        for (int attempt = 0; attempt < 4; attempt++) {
            int x = chunk.m_7697_().m_45604_() + random.m_188503_(16);
            int z = chunk.m_7697_().m_45605_() + random.m_188503_(16);
            // Height is 24 plus a random offset, clamped six blocks inside the bounds: minY 0,
            // maxY 64 and offset 50 give min(58, 74) = 58.
            int y = Math.max(bounds.minY() + 6, Math.min(bounds.maxY() - 6, 24 + random.m_188503_(64)));
            // x and z always fall in this chunk but may lie outside the realm horizontally, hence
            // the bounds check.
            if (!bounds.contains(x, y, z) || !chunk.m_8055_(pos.m_122178_(x, y, z)).m_60795_()) {
                continue;
            }
            chunk.m_6978_(pos, palette.fluid(), false);
            return;
        }
    }

    private static void waterfall(ChunkAccess chunk, RealmBounds bounds, RealmDraftConfiguration configuration, long seed, RandomSource random) {
        RealmTerrainPreset preset = RealmTerrainShaper.effectivePreset(configuration);
        if (preset == RealmTerrainPreset.CAVERN) {
            return;
        }
        int x = chunk.m_7697_().m_45604_() + 4 + random.m_188503_(8);
        int z = chunk.m_7697_().m_45605_() + 4 + random.m_188503_(8);
        int surface = RealmTerrainShaper.targetSurface(preset, bounds, seed, x, z, 63);
        // Integer.MIN_VALUE is treated as no surface; columns below 77 are skipped so each
        // waterfall drops at least 14 blocks to level 63.
        if (surface == Integer.MIN_VALUE || surface < 77) {
            return;
        }
        RealmBlockPalette palette = RealmBlockPalette.forType(configuration.worldDimensionType());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Fills from one above the surface down to 63 or the realm floor, e.g. surface 80 and minY
        // 0 fill y 81 down to 63, nineteen blocks.
        for (int y = surface + 1; y >= Math.max(bounds.minY(), 63); y--) {
            if (!insideChunkAndRealm(chunk, bounds, x, y, z)) {
                // Stops at the first position outside chunk or realm, so a column starting above
                // the realm's top places nothing.
                break;
            }
            chunk.m_6978_(pos.m_122178_(x, y, z), palette.fluid(), false);
        }
    }

    /**
     * Clipping to this chunk keeps direct writes from spilling into neighbouring chunks.
     */
    private static boolean insideChunkAndRealm(ChunkAccess chunk, RealmBounds bounds, int x, int y, int z) {
        return bounds.contains(x, y, z) && x >= chunk.m_7697_().m_45604_() && x <= chunk.m_7697_().m_45608_() && z >= chunk.m_7697_().m_45605_() && z <= chunk.m_7697_().m_45609_();
    }
}
