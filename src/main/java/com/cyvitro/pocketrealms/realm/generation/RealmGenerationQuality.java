/*
 * Builds an audit of generated realm terrain, one chunk at a time. inspect checks each chunk's
 * structure starts against the realm bounds and samples blocks on a sparse grid below the surface.
 * It then hands the per-chunk counts to commit, which adds them to running totals and merges them
 * into a per-material map. warnings turns the totals into messages that do not stop generation.
 * finish throws when too much of the sampled volume is empty, and otherwise marks the report
 * complete. save and load round-trip every counter, structure ID and material count through NBT,
 * and load re-checks the same count rules that commit enforces.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmTerrainPreset;
import com.cyvitro.pocketrealms.creation.RealmWorldFeature;
import com.cyvitro.pocketrealms.creation.RealmWorldTypes;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Bounded post-generation audit summary.
 *
 * The inspector samples a sparse grid of points only. It warns for probable failures but never turns
 * an absence of ores into a fatal error.
 */
public final class RealmGenerationQuality {
    /**
     * Written by save and read back by load; inspect, commit, warnings and finish do not read it.
     */
    private final boolean enabled;
    private int checkedChunks;
    /**
     * Running totals. They are fed by commit or set directly by load, and both of those check that
     * empty never exceeds underground and ore never exceeds solid.
     */
    private long undergroundSamples;
    private long emptySamples;
    private long solidSamples;
    private long oreSamples;
    /**
     * IDs added through recordStructure. The TreeSet drops duplicates and keeps a sorted order, so
     * summary and the saved list come out stable.
     */
    private final Set<String> structures = new TreeSet<>();

    /** Ore tags of the Forge and common conventions. */
    private static final class OreTags {
        /**
         * The "forge:ores" and "c:ores" block tags. A sampled block in either tag counts as ore in
         * inspect.
         */
        static final TagKey<Block> FORGE = TagKey.m_203882_(Registries.f_256747_,
            ResourceLocation.fromNamespaceAndPath("forge", "ores"));
        static final TagKey<Block> COMMON = TagKey.m_203882_(Registries.f_256747_,
            ResourceLocation.fromNamespaceAndPath("c", "ores"));
    }

    /**
     * Per-material sample counts keyed by block registry ID; saved and restored with the report.
     */
    private final Map<String, Long> materials = new TreeMap<>();
    /**
     * Set to true only by finish after its empty-volume check passes, or restored by load.
     */
    private boolean complete;

    RealmGenerationQuality(boolean enabled) {this.enabled = enabled;}

    public boolean enabled() {return enabled;}

    public boolean complete() {return complete;}

    /** Number of chunks whose samples were committed. */
    public int checkedChunks() {return checkedChunks;}

    /**
     * Rejects arrival positions (core, door and its headroom, safe spot with headroom and floor) outside
     * the realm bounds.
     */
    static void validateArrivalBounds(RealmBounds bounds, RealmArrivalData arrival) {
        // Checks six positions in this order, and the first one outside the bounds is the position
        // named in the exception.
        for (BlockPos position : List.of(arrival.corePosition(), arrival.internalDoorPosition(), arrival.internalDoorPosition().m_7494_(),
            arrival.safePosition(), arrival.safePosition().m_7494_(), arrival.safePosition().m_7495_())) {
            if (!bounds.contains(position.m_123341_(), position.m_123342_(), position.m_123343_()))
                throw new IllegalStateException("Generation quality: entrance, headroom, or floor is outside realm bounds at " + position);
        }
    }

    /** Inspects a chunk using the shaper's target surface instead of a native heightmap. */
    void inspect(ChunkAccess chunk, RealmDraftConfiguration configuration, RealmBounds bounds, long seed) {
        // The null generator also makes the sampler take its Y limits from
        // RealmWorldTypes.terrainMinY and terrainMaxY instead of from a generator.
        inspect(chunk, configuration, bounds, seed, null);
    }

    /** Validates structure starts and samples underground blocks on a 4-block grid. */
    void inspect(ChunkAccess chunk, RealmDraftConfiguration configuration, RealmBounds bounds, long seed,
                 ChunkGenerator generator) {
        // Every valid structure start must have pieces and lie fully inside the realm bounds.
        for (Map.Entry<Structure, StructureStart> entry : chunk.m_6633_().entrySet()) {
            StructureStart start = entry.getValue();
            // Null entries, and starts for which m_73603_ is false, are skipped; only the
            // remaining starts must pass the check below.
            if (start == null || !start.m_73603_()) continue;
            BoundingBox box = start.m_73601_();
            // A start with no pieces fails, and so does one where either corner of its bounding
            // box lies outside the bounds. The throw happens before any sample from this chunk is
            // committed.
            if (start.m_73602_().isEmpty() || !bounds.contains(box.m_162395_(), box.m_162396_(), box.m_162398_())
                || !bounds.contains(box.m_162399_(), box.m_162400_(), box.m_162401_()))
                throw new IllegalStateException("Generation quality: invalid or out-of-bounds structure at chunk " + chunk.m_7697_());
        }
        // Counts are kept in locals and handed to commit only after every column is sampled, so an
        // exception partway through leaves the report's totals unchanged.
        long underground = 0, empty = 0, solid = 0, ores = 0;
        Map<String, Long> sampledMaterials = new TreeMap<>();
        RealmTerrainPreset preset = configuration.effectiveTerrainPreset();
        // Floating presets still count solid blocks and ores, but they add nothing to the
        // underground and empty counts.
        boolean floating = RealmTerrainShaper.floating(preset);
        // minY is the highest of three lower limits: the realm bounds, the chunk, and either the
        // generator or RealmWorldTypes. For example, if all three are -64, the first sample is
        // taken at -58.
        int minY = Math.max(Math.max(bounds.minY(), chunk.m_141937_()),
            generator == null ? RealmWorldTypes.terrainMinY(configuration.worldDimensionType()) : generator.m_142062_());
        // maxY is the lowest of three upper limits. A generator starting at -64 with a height of
        // 384 contributes -64 + 384 - 1 = 319.
        int maxY = Math.min(Math.min(bounds.maxY(), chunk.m_151558_() - 1),
            generator == null ? RealmWorldTypes.terrainMaxY(configuration.worldDimensionType())
            : generator.m_142062_() + generator.m_6331_() - 1);
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        // Starts 2 blocks into the chunk and steps by 4 on each axis, so a full 16-block chunk
        // gives columns at offsets 2, 6, 10 and 14: sixteen columns in total.
        for (int x = chunk.m_7697_().m_45604_() + 2; x <= chunk.m_7697_().m_45608_(); x += 4) {
            for (int z = chunk.m_7697_().m_45605_() + 2; z <= chunk.m_7697_().m_45609_(); z += 4) {
                // Columns outside the realm's horizontal bounds are skipped, so chunks on the edge
                // contribute fewer samples.
                if (x < bounds.minX() || x > bounds.maxX() || z < bounds.minZ() || z > bounds.maxZ()) continue;
                // With a generator, the surface is read from the chunk's OCEAN_FLOOR heightmap at
                // local coordinates (x & 15, z & 15). Without one, RealmTerrainShaper computes the
                // target surface for the column.
                int surface = generator == null ? RealmTerrainShaper.targetSurface(preset, bounds, seed, x, z, 63)
                        : chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR, x & 15, z & 15);
                // Integer.MIN_VALUE means the column has no surface, so it is not sampled at all.
                if (surface == Integer.MIN_VALUE) continue;
                // CAVERN samples up to 6 below maxY whatever the surface is. Other presets stop 12
                // below the surface, capped at maxY - 6; for example, surface 70 with maxY 319
                // gives top 58.
                int top = preset == RealmTerrainPreset.CAVERN ? maxY - 6 : Math.min(maxY - 6, surface - 12);
                // Samples every second Y, starting 6 above minY. With minY -64 and top 58, that is
                // -58, -56 … 58, which is 59 samples. If top is below minY + 6, the column yields
                // nothing.
                for (int y = minY + 6; y <= top; y += 2) {
                    BlockState state = chunk.m_8055_(position.m_122178_(x, y, z));
                    if (!floating) {
                        underground++;
                        // A block counts as empty when it is air or holds a fluid, which is the
                        // "air/fluid" volume reported by warnings and finish.
                        if (state.m_60795_() || !state.m_60819_().m_76178_()) empty++;
                    }
                    // This is the exact complement of the empty test, so for non-floating presets
                    // every sample is either empty or solid: underground = empty + solid.
                    if (!state.m_60795_() && state.m_60819_().m_76178_()) {
                        solid++;
                        // The block's registry ID, such as "minecraft:stone", is the key for the
                        // material counts.
                        String material = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
                        sampledMaterials.merge(material, 1L, Long::sum);
                        // A block is counted as ore if it is in either ore tag, if its ID ends in
                        // "_ore", or if it is ancient_debris. For example,
                        // "minecraft:deepslate_iron_ore" counts through the suffix even without a
                        // tag.
                        if (state.m_204336_(OreTags.FORGE) || state.m_204336_(OreTags.COMMON)
                            || material.endsWith("_ore") || material.equals("minecraft:ancient_debris")) ores++;
                    }
                }
            }
        }
        // commit runs before the materials are merged, so a rejected sample leaves the material
        // map untouched as well.
        commit(underground, empty, solid, ores);
        sampledMaterials.forEach((material, count) -> materials.merge(material, count, Long::sum));
    }

    /**
     * Adding an ID that is already present changes nothing.
     */
    void recordStructure(String id) {structures.add(id);}

    /** Adds one chunk's samples after validating them, and counts the chunk. */
    void commit(long underground, long empty, long solid, long ores) {
        // All checks run before any field is updated, so a rejected sample leaves the totals and
        // checkedChunks exactly as they were.
        if (underground < 0L || empty < 0L || empty > underground || solid < 0L || ores < 0L || ores > solid)
            throw new IllegalArgumentException("Invalid quality sample");
        undergroundSamples += underground; emptySamples += empty; solidSamples += solid; oreSamples += ores; checkedChunks++;
    }

    /**
     * Reads the totals without changing them, and returns up to three kinds of warning in a fixed
     * order: empty volume, missing ores, then missing structures.
     */
    List<String> warnings(RealmDraftConfiguration configuration) {
        List<String> result = new ArrayList<>();
        boolean cavern = configuration.effectiveTerrainPreset() == RealmTerrainPreset.CAVERN;
        // Needs at least 1024 underground samples. The threshold is 70% for CAVERN and 35%
        // otherwise; for example, 800 empty out of 2000 is 40%, which warns for every preset
        // except CAVERN.
        if (undergroundSamples >= 1024L && emptyFraction() > (cavern ? 0.70 : 0.35))
            result.add("High underground air/fluid volume: " + Math.round(emptyFraction() * 100.0) + "% of sampled terrain.");
        // The ore warning applies only when ORE_VEINS is selected, the dimension is not END, the
        // preset is not VOID, at least 1024 solid blocks were sampled and not one of them was ore.
        if (configuration.features().contains(RealmWorldFeature.ORE_VEINS)
            && configuration.worldDimensionType() != RealmCreationOptions.WorldDimensionType.END
            && configuration.effectiveTerrainPreset() != RealmTerrainPreset.VOID
            && solidSamples >= 1024L && oreSamples == 0L)
            result.add("No ores found in sampled rock. This is a warning, not proof that ores are absent.");
        // Compares the toString form of each configured structure with the IDs recorded here, so
        // recordStructure must be given IDs in that same form to match.
        for (ResourceLocation structure : configuration.structures()) {
            if (!structures.contains(structure.toString()))
                result.add("Eligible structure did not generate: " + structure + " (random placement, biome, terrain or bounds).");
        }
        // List.copyOf returns an unmodifiable list.
        return List.copyOf(result);
    }

    /**
     * Fails on an excessive underground air/fluid volume; otherwise marks the report complete.
     */
    void finish(RealmDraftConfiguration configuration, boolean strict) {
        // Uses the same 1024-sample minimum as warnings, with stricter fatal limits: 95% for
        // CAVERN and 75% otherwise. For example, 800 empty out of 1024 is 78.125%, so it throws,
        // reporting 78%.
        if (undergroundSamples >= 1024L && emptyFraction() > (configuration.effectiveTerrainPreset() == RealmTerrainPreset.CAVERN ? 0.95 : 0.75))
            throw new IllegalStateException("Generation quality: excessive underground air/fluid volume (" + Math.round(emptyFraction() * 100.0)
                + "% sampled). Realm kept closed; terrain has not been regenerated.");
        // Not reached when the check above throws, so complete stays false in that case.
        complete = true;
    }

    /**
     * Returns 0.0 when nothing was sampled, instead of the NaN that dividing 0 by 0 would give.
     */
    private double emptyFraction() {return undergroundSamples == 0L ? 0.0 : (double) emptySamples / undergroundSamples;}

    /**
     * The structures and material maps print in sorted key order because they are a TreeSet and a
     * TreeMap.
     */
    public String summary() {
        return "checkedChunks=" + checkedChunks + ", undergroundSamples=" + undergroundSamples
            + ", emptySamples=" + emptySamples + ", solidSamples=" + solidSamples
            + ", oreSamples=" + oreSamples + ", structures=" + structures + ", complete=" + complete + ", sampledMaterials=" + materials;
    }

    /**
     * The key names written here must match the ones load reads. Materials are stored as a nested
     * compound holding one long per block ID.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Enabled", enabled); tag.m_128379_("Complete", complete); tag.m_128405_("CheckedChunks", checkedChunks);
        tag.m_128356_("UndergroundSamples", undergroundSamples); tag.m_128356_("EmptySamples", emptySamples);
        tag.m_128356_("SolidSamples", solidSamples); tag.m_128356_("OreSamples", oreSamples);
        ListTag ids = new ListTag(); structures.forEach(id -> ids.add(StringTag.m_129297_(id))); tag.m_128365_("Structures", ids);
        CompoundTag material = new CompoundTag(); materials.forEach(material::m_128356_); tag.m_128365_("Materials", material);
        return tag;
    }

    /**
     * Restores the counters first and validates them before reading the structure list and the
     * material map.
     */
    static RealmGenerationQuality load(CompoundTag tag) {
        RealmGenerationQuality report = new RealmGenerationQuality(tag.m_128471_("Enabled"));
        report.complete = tag.m_128471_("Complete"); report.checkedChunks = tag.m_128451_("CheckedChunks");
        report.undergroundSamples = tag.m_128454_("UndergroundSamples");
        report.emptySamples = tag.m_128454_("EmptySamples"); report.solidSamples = tag.m_128454_("SolidSamples");
        report.oreSamples = tag.m_128454_("OreSamples");
        // Applies the same rules as commit, and also rejects a negative chunk count.
        if (report.checkedChunks < 0 || report.undergroundSamples < 0L || report.emptySamples < 0L
            || report.emptySamples > report.undergroundSamples || report.solidSamples < 0L
            || report.oreSamples < 0L || report.oreSamples > report.solidSamples)
            throw new IllegalArgumentException("Invalid saved generation quality report");
        // 8 is the NBT string tag type
        ListTag ids = tag.m_128437_("Structures", 8);
        for (int i = 0; i < ids.size(); i++) report.structures.add(ids.m_128778_(i));
        CompoundTag material = tag.m_128469_("Materials");
        for (String id : material.m_128431_()) {
            long count = material.m_128454_(id);
            // A negative count throws after some entries have already been added, but the partly
            // built report is never returned.
            if (count < 0L) throw new IllegalArgumentException("Invalid material sample count");
            report.materials.put(id, count);
        }
        return report;
    }
}
