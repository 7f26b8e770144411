/*
 * Places a chunk's underground resource features into a realm. apply gathers every biome in the
 * chunk's sections, maps each one to its geology biome, and collects the placed features from
 * their decoration lists that sit in UNDERGROUND_ORES or pass isOreFeature. Each feature is placed
 * through a RealmFeatureWorld for the realm bounds, from the chunk's corner, with a random derived
 * from the seed, the chunk and a feature key. Without ORE_VEINS only features accepted by
 * stoneOnly are placed, and a failing feature aborts the chunk with its key and position in the
 * message.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmWorldFeature;
import com.cyvitro.pocketrealms.creation.RealmWorldTypes;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class RealmOreGenerator {
    /**
     * Public entry for non-native terrain; it delegates with nativeTerrain false.
     */
    public static void apply(
        ServerLevel level,
        ChunkAccess chunk,
        RealmDraftConfiguration configuration,
        RealmBounds bounds,
        long terrainSeed,
        int chunkX,
        int chunkZ
    ) {
        apply(level, chunk, configuration, bounds, terrainSeed,
            chunkX, chunkZ, false);
    }

    static void apply(
        ServerLevel level,
        ChunkAccess chunk,
        RealmDraftConfiguration configuration,
        RealmBounds bounds,
        long terrainSeed,
        int chunkX,
        int chunkZ,
        boolean nativeTerrain
    ) {
        try (var world = new RealmFeatureWorld(
            level,
            bounds,
            configuration.worldDimensionType(),
            terrainSeed,
            true,
            chunk.m_7697_()
        )) {
            // Native terrain uses the generator built for the full configuration; otherwise the
            // generator comes from the dimension type alone.
            var generator = nativeTerrain
                ? RealmWorldTypes.generator(level, configuration)
                : RealmWorldTypes.generator(
                    level,
                    configuration.worldDimensionType()
                );
            // Linked sets keep first-seen order and drop duplicates, so a feature shared by
            // several biomes is placed once, and its position, which is also its inline index, is
            // stable.
            var features = new LinkedHashSet<PlacedFeature>();
            var geologyBiomes = new LinkedHashSet<Holder<Biome>>();
            for (var section : chunk.m_7103_()) {
                // Collect every biome in the chunk's sections, mapped to its geology biome.
                section.m_187996_().m_196879_(biome ->
                    geologyBiomes.add(RealmWorldTypes.geologyBiome(
                        level,
                        biome,
                        configuration.worldDimensionType()
                    )));
            }
            for (var biomeHolder : geologyBiomes) {
                var biome = biomeHolder.m_203334_();
                var decorations = biome.m_47536_()
                    .m_47818_();
                for (var step : GenerationStep.Decoration.values()) {
                    // A biome whose decoration list is shorter than the step enum has nothing for
                    // the missing steps, so they are skipped.
                    if (step.ordinal() >= decorations.size()) {
                        continue;
                    }
                    for (var holder : decorations.get(step.ordinal())) {
                        var feature = holder.m_203334_();
                        if (step == GenerationStep.Decoration.UNDERGROUND_ORES
                            || isOreFeature(feature)) {
                            features.add(feature);
                        }
                    }
                }
            }
            boolean ores = configuration.features()
                .contains(RealmWorldFeature.ORE_VEINS);
            // chunkX << 4 is the chunk's lowest block x, for example chunk -3 gives -48; the y
            // value comes from the generator.
            var decorationOrigin = new BlockPos(
                chunkX << 4,
                generator.m_142062_(),
                chunkZ << 4
            );
            // featureIndex advances for every feature, placed or skipped, so it matches the
            // feature's position in the set.
            int featureIndex = 0;
            for (var feature : features) {
                int index = featureIndex++;
                // Without ORE_VEINS, a feature is placed only if stoneOnly accepts it.
                if (ores || stoneOnly(feature)) {
                    // Registered features are keyed by their registry id, and inline ones by
                    // "inline/" plus index, e.g. "inline/3" for the fourth feature. The seed XORs
                    // the terrain seed with chunkX and chunkZ times two large constants and with
                    // the key's hash code, so seed 0 and chunk (1, 0) give 341873128712 XOR the
                    // hash, and rerunning the same chunk places the same blocks.
                    var registryKey = level.m_9598_()
                        .m_175515_(Registries.f_256988_)
                        .m_7981_(feature);
                    var featureKey = registryKey == null
                        ? "inline/" + index
                        : registryKey.toString();
                    // Derive a stable random per chunk and feature.
                    var random = RandomSource.m_216335_(terrainSeed
                        ^ ((long) chunkX * 341873128712L)
                        ^ ((long) chunkZ * 132897987541L)
                        ^ featureKey.hashCode());
                    try {
                        feature.m_226377_(
                            world,
                            generator,
                            random,
                            decorationOrigin
                        );
                    } catch (RuntimeException failure) {
                        // Any runtime failure stops the whole chunk, wrapped with the feature key,
                        // dimension type and chunk coordinates.
                        throw new IllegalStateException(
                            "Realm resource feature " + featureKey
                                + " failed for "
                                + configuration.worldDimensionType()
                                + " at [" + chunkX + ", "
                                + chunkZ + "]",
                            failure
                        );
                    }
                }
            }
            // finish is reached only when every feature succeeded; on failure try-with-resources
            // still closes the world.
            world.finish();
        }
    }

    /**
     * True if any configured feature of the placed feature either uses OreConfiguration or has a
     * registry path that oreName accepts.
     */
    static boolean isOreFeature(PlacedFeature feature) {
        return feature.m_191781_().anyMatch(configured ->
            configured.f_65378_() instanceof OreConfiguration
                || oreName(BuiltInRegistries.f_256810_.m_7981_(configured.f_65377_())
                    .m_135815_()));
    }

    /**
     * Matches "ore" as a whole underscore-separated word: "ore", "ore_x", "x_ore" and "x_ore_y"
     * match, while "core" and "ores" do not.
     */
    private static boolean oreName(String path) {
        return path.equals("ore")
            || path.startsWith("ore_")
            || path.endsWith("_ore")
            || path.contains("_ore_");
    }

    /**
     * True only if every configured feature uses OreConfiguration and every target block id is one
     * of the twelve ids listed below. allMatch is true on an empty stream, so a placed feature
     * with no configured features, or an ore with no targets, also counts.
     */
    private static boolean stoneOnly(PlacedFeature feature) {
        return feature.m_191781_().allMatch(configured ->
            configured.f_65378_() instanceof OreConfiguration ore
                && ore.f_161005_.stream().allMatch(target -> {
                    var block = BuiltInRegistries.f_256975_.m_7981_(
                        target.f_161033_.m_60734_()
                    ).toString();
                    return Set.of(
                        "minecraft:dirt",
                        "minecraft:gravel",
                        "minecraft:granite",
                        "minecraft:diorite",
                        "minecraft:andesite",
                        "minecraft:tuff",
                        "minecraft:blackstone",
                        "minecraft:basalt",
                        "minecraft:soul_sand",
                        "minecraft:magma_block",
                        "aether:aether_dirt",
                        "aether:icestone"
                    ).contains(block);
                }));
    }

    private RealmOreGenerator() {
    }
}
