/*
 * Carves each block column where the chunk overlaps the realm bounds. For each block it decides
 * whether noise caves, the cavern entry chamber or the realm's ravine claim it, then replaces it
 * with the default state of Blocks.f_50627_ or, low down with aquifers on, the palette fluid.
 * Carved positions collect in an AIR and a LIQUID mask, which RealmCarvingMasks records for the
 * chunk afterwards. The boolean connectedRealm picks between the cave, entranceChamber and
 * narrow-ravine shapes and the legacy shapes. When neither caves nor ravines apply, the chunk's
 * stored masks are cleared and nothing is carved.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmTerrainPreset;
import com.cyvitro.pocketrealms.creation.RealmWorldFeature;
import com.cyvitro.pocketrealms.creation.RealmWorldTypes;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.GenerationStep;

/** Carves caves and ravines into realm chunks and records the carved positions. */
public final class RealmCarverGenerator {
    private RealmCarverGenerator() {
    }

    /**
     * The public entry always carves with the connected-realm shapes.
     */
    public static void carve(
            ChunkAccess chunk,
            RealmDraftConfiguration configuration,
            RealmBounds bounds,
            long seed,
            int chunkX,
            int chunkZ) {
        carve(chunk, configuration, bounds, seed, chunkX, chunkZ, true);
    }

    static void carve(
            ChunkAccess chunk,
            RealmDraftConfiguration configuration,
            RealmBounds bounds,
            long seed,
            int chunkX,
            int chunkZ,
            boolean connectedRealm) {
        // The CAVERN preset turns caves on even when the CAVES feature is not selected.
        RealmTerrainPreset preset = RealmTerrainShaper.effectivePreset(configuration);
        boolean cavern = preset == RealmTerrainPreset.CAVERN;
        boolean caves = cavern
                || configuration.features().contains(RealmWorldFeature.CAVES);
        boolean ravines = configuration.features().contains(RealmWorldFeature.RAVINES);
        // Clearing here means the chunk ends up with no stored masks when carving is off, so none
        // from an earlier carve are saved with it.
        if (!caves && !ravines) {
            RealmCarvingMasks.clear(chunk);
            return;
        }

        CarvingMask airMask = new CarvingMask(chunk.m_141928_(), chunk.m_141937_());
        CarvingMask liquidMask = new CarvingMask(chunk.m_141928_(), chunk.m_141937_());
        RealmBlockPalette palette = RealmBlockPalette.forType(configuration.worldDimensionType());
        boolean aquifers = configuration.features().contains(RealmWorldFeature.AQUIFERS);
        // The column range is the overlap of the chunk's 16-block span and the realm bounds. For
        // example, chunkX 2 spans x 32..47, and bounds.minX 40 starts the loop at 40. With no
        // overlap, start exceeds end and the loop is skipped.
        int startX = Math.max(bounds.minX(), chunkX << 4);
        int endX = Math.min(bounds.maxX(), (chunkX << 4) + 15);
        int startZ = Math.max(bounds.minZ(), chunkZ << 4);
        int endZ = Math.min(bounds.maxZ(), (chunkZ << 4) + 15);
        // The Y range is the tightest of the realm bounds, the chunk limits and the dimension's
        // terrain range, then pulled in by 5 at each end so an uncarved floor and ceiling remain.
        int minY = Math.max(Math.max(bounds.minY(), chunk.m_141937_()),
                RealmWorldTypes.terrainMinY(configuration.worldDimensionType())) + 5;
        int maxY = Math.min(Math.min(bounds.maxY(), chunk.m_151558_() - 1),
                RealmWorldTypes.terrainMaxY(configuration.worldDimensionType())) - 5;
        int centerX = (bounds.minX() + bounds.maxX()) >> 1;
        int centerZ = (bounds.minZ() + bounds.maxZ()) >> 1;
        // For caverns, 64 is clamped into minY+16..maxY-16, with the lower limit winning when the
        // range is narrower. For example, minY 10 and maxY 200 give 64, while minY 60 gives 76.
        int entryY = cavern
                ? Math.max(minY + 16, Math.min(maxY - 16, 64))
                : 64;
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();

        for (int x = startX; x <= endX; x++) {
            for (int z = startZ; z <= endZ; z++) {
                // Caverns use maxY+5 as the surface, so they never hit the skip below. Other
                // presets skip any column where targetSurface returns Integer.MIN_VALUE.
                int surface = cavern ? maxY + 5
                        : RealmTerrainShaper.targetSurface(
                                preset, bounds, seed, x, z, 63);
                if (surface == Integer.MIN_VALUE) {
                    continue;
                }
                // A crust is kept under the surface: 10 blocks for connected realms and 4 for
                // legacy. For example, surface 70 gives a carve top of 60.
                int carveTop = cavern ? maxY : Math.min(maxY, surface
                        - (connectedRealm ? 10 : 4));
                for (int y = minY; y <= carveTop; y++) {
                    boolean carve = caves && (connectedRealm
                            ? cave(seed, x, y, z, cavern)
                            : legacyCave(seed, x, y, z, cavern));
                    if (cavern) {
                        // A chamber around the realm centre at entryY is carved whatever the noise
                        // says. Connected realms use an 8×5×8 ellipsoid and legacy realms a sphere
                        // of radius 24.
                        boolean inEntryChamber = connectedRealm
                                ? entranceChamber(x - centerX, y - entryY, z - centerZ)
                                : (double) (x - centerX) * (x - centerX)
                                        + (double) (y - entryY) * (y - entryY)
                                        + (double) (z - centerZ) * (z - centerZ)
                                        < 24.0D * 24.0D;
                        if (inEntryChamber) {
                            carve = true;
                        }
                    }
                    if (ravines && ravine(seed, bounds, x, y, z, connectedRealm)) {
                        carve = true;
                    }
                    if (!carve) {
                        continue;
                    }
                    // Blocks that are already f_50627_ are not rewritten but still enter the air
                    // mask. Blocks passing m_60795_ or matching f_50752_ are left alone and
                    // unmarked.
                    BlockState existing = chunk.m_8055_(position.m_122178_(x, y, z));
                    if (existing.m_60713_(Blocks.f_50627_)) {
                        airMask.m_187585_(x & 15, y, z & 15);
                        continue;
                    }
                    if (existing.m_60795_() || existing.m_60713_(Blocks.f_50752_)) {
                        continue;
                    }

                    // With aquifers on, positions at or below minY+28 (cavern) or y 24 (other
                    // presets) whose noise exceeds 0.15 get the palette fluid. Every other
                    // position gets the default state of f_50627_.
                    BlockState replacement = aquifers
                                    && y <= (cavern
                                            ? minY + 28
                                            : 24)
                                    && RealmTerrainShaper.noise3d(
                                            seed ^ 0xA11F3EL, x, y, z, 24) > 0.15D
                            ? palette.fluid()
                            : Blocks.f_50627_.m_49966_();
                    chunk.m_6978_(position, replacement, false);
                    airMask.m_187585_(x & 15, y, z & 15);
                    // Every rewritten position is in the air mask. Only those whose replacement
                    // fails the m_60819_().m_76178_() check also go into the liquid mask.
                    if (!replacement.m_60819_().m_76178_()) {
                        liquidMask.m_187585_(x & 15, y, z & 15);
                    }
                }
            }
        }

        // Both masks are recorded only after the whole chunk is scanned, and each replaces any
        // earlier mask stored for its step.
        RealmCarvingMasks.record(chunk, GenerationStep.Carving.AIR, airMask);
        RealmCarvingMasks.record(chunk, GenerationStep.Carving.LIQUID, liquidMask);
    }

    /** Connected-cave density: tubes where two noise fields are both near zero, plus cavern chambers. */
    static boolean cave(long seed, int x, int y, int z, boolean cavern) {
        // Doubling y squashes the fields vertically, so tubes stretch horizontally. A point is
        // carved when the two values lie inside a circle of radius threshold. For example, with
        // the non-cavern 0.10, values 0.06 and 0.07 give 0.0085 < 0.01, so the point is carved.
        double first = RealmTerrainShaper.noise3d(
                seed ^ 0xCA6E5L, x, y * 2, z, cavern ? 32 : 24);
        double second = RealmTerrainShaper.noise3d(
                seed ^ 0x9E3779B97F4A7C15L, x, y * 2, z, cavern ? 29 : 21);
        double threshold = cavern ? 0.24D : 0.10D;
        if (first * first + second * second < threshold * threshold) {
            return true;
        }
        // Caverns also open chambers wherever a third field exceeds 0.66.
        return cavern && RealmTerrainShaper.noise3d(
                seed ^ 0x632BE59BD9B4E019L, x, y * 2, z, 28) > 0.66D;
    }

    /**
     * Inside an ellipsoid with radii 8 on x and z and 5 on y. For example, offset (4,3,0) gives
     * 0.25+0.36 = 0.61 and is inside, while (8,0,0) gives exactly 1 and is outside.
     */
    static boolean entranceChamber(int offsetX, int offsetY, int offsetZ) {
        return (double) offsetX * offsetX / (8.0D * 8.0D)
                + (double) offsetY * offsetY / (5.0D * 5.0D)
                + (double) offsetZ * offsetZ / (8.0D * 8.0D) < 1.0D;
    }

    /** Cave forms used when carving is not moderated. */
    private static boolean legacyCave(long seed, int x, int y, int z, boolean cavern) {
        // y is not doubled here and the scales are wider. A point is carved when tunnelA plus
        // 0.38·tunnelB lies within tunnelWidth of zero, or, in caverns, when the chamber field
        // exceeds 0.60.
        double tunnelA = RealmTerrainShaper.noise3d(
                seed ^ 0xCA6E5L, x, y, z, cavern ? 42 : 34);
        double tunnelB = RealmTerrainShaper.noise3d(
                seed ^ 0x9E3779B97F4A7C15L, x, y, z, cavern ? 19 : 14);
        double chambers = RealmTerrainShaper.noise3d(
                seed ^ 0x632BE59BD9B4E019L, x, y, z, 72);
        double tunnelWidth = cavern ? 0.29D : 0.16D;
        return Math.abs(tunnelA + tunnelB * 0.38D) < tunnelWidth
                || cavern && chambers > 0.60D;
    }

    private static boolean ravine(
            long seed, RealmBounds bounds, int x, int y, int z, boolean connectedRealm) {
        // There is one ravine per realm, running along x. Its centre z wanders from the realm's
        // middle by noise times min(96, 0.22·depth), and its cross-section is an ellipse in z and
        // y.
        double centerZ = ((bounds.minZ() + bounds.maxZ()) >> 1)
                + RealmTerrainShaper.noise(seed ^ 0x7A71EL, x, 0, 128)
                        * Math.min(96.0D, bounds.depth() * 0.22D);
        // Noise 0 gives a half-width of 3.0. Legacy realms double it.
        double width = 1.5D
                + (RealmTerrainShaper.noise(seed ^ 0x51EDL, x, 0, 48) + 1.0D) * 1.5D;
        if (!connectedRealm) {
            width *= 2.0D;
        }
        double bottom = 34.0D
                + RealmTerrainShaper.noise(seed ^ 0x4F9939L, x, 0, 96) * 18.0D;
        double normalizedZ = (z - centerZ) / width;
        // Example: half-width 3, bottom 34, z 1.5 off centre and y 40 in a connected realm give
        // 0.25+0.25 = 0.5, so the point is carved.
        double normalizedY = (y - bottom) / (connectedRealm ? 12.0D : 20.0D);
        return normalizedZ * normalizedZ + normalizedY * normalizedY < 1.0D;
    }
}
