/*
 * Builds a random Basic-mode draft for the input's world type, and keeps only the input's type and
 * size. It first collects the biomes that the source level's generator can place. It then draws
 * the terrain, optional features and structures from one random source seeded by variation, and
 * fills the remaining fields from RealmWorldOptions and the source level's rules. Each pick stays
 * inside the lists that RealmWorldOptions.validate accepts for that type.
 */
package com.cyvitro.pocketrealms.creation;

import com.cyvitro.pocketrealms.realm.environment.RealmRulePolicy;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Rolls a randomized, valid Basic-mode configuration for the selected world type.
 */
public final class RealmBasicGenerator {
    public static RealmDraftConfiguration roll(MinecraftServer server, RealmDraftConfiguration input, long variation) {
        RealmCreationOptions.WorldDimensionType type = input.worldDimensionType();
        ServerLevel source = RealmWorldTypes.sourceLevel(server, type);
        // Every random draw below comes from this one source in a fixed order: terrain, then
        // feature flips, then structure count and picks. Reordering or adding draws changes what a
        // given variation produces.
        RandomSource random = RandomSource.m_216335_(variation).m_213769_();
        var generator = RealmWorldTypes.generator(source, type);

        // Biome ids come from the generator's biome source, narrowed by RealmWorldTypes.matches.
        // Holders without a registry key are dropped, and sorting gives a stable order for get(0)
        // and for index-based picks.
        List<ResourceLocation> available = generator.m_62218_().m_207840_().stream()
            .filter(holder -> RealmWorldTypes.matches(holder, type))
            .flatMap(holder -> holder.m_203543_().stream())
            .map(ResourceKey::m_135782_)
            .sorted()
            .toList();
        // Falls back to the source level's compatible biomes when the generator yields none. If
        // both are empty, the roll fails rather than building a draft with no biome.
        if (available.isEmpty()) available = RealmWorldTypes.compatibleBiomes(source, type);
        if (available.isEmpty()) {
            throw new IllegalArgumentException("No compatible biomes are installed for " + type);
        }
        List<ResourceLocation> biomes = List.copyOf(available);

        // One biome gives SINGLE_BIOME, and two or more give CLIMATE_GENERATED with the whole
        // list, so a roll never uses a subset of the available biomes.
        RealmDraftConfiguration candidate = RealmDraftConfiguration.defaults(biomes.get(0))
            .withWorldDimensionType(type)
            .withSize(input.sizeTier(), input.width(), input.depth())
            .withBiome(biomes.size() == 1 ? RealmBiomeMode.SINGLE_BIOME : RealmBiomeMode.CLIMATE_GENERATED, biomes);

        // AMPLIFIED is offered only to overworld realms at least 512 wide. A width of 256 leaves
        // only NORMAL and LARGE_BIOMES to choose from.
        List<RealmTerrainPreset> terrain = switch (type) {
            case OVERWORLD -> input.width() >= 512
                ? List.of(RealmTerrainPreset.NORMAL, RealmTerrainPreset.LARGE_BIOMES, RealmTerrainPreset.AMPLIFIED)
                : List.of(RealmTerrainPreset.NORMAL, RealmTerrainPreset.LARGE_BIOMES);
            case NETHER -> List.of(RealmTerrainPreset.NORMAL);
            case END, AETHER -> List.of(RealmTerrainPreset.NORMAL);
        };
        candidate = candidate.withTerrain(terrain.get(random.m_188503_(terrain.size())));

        // ORE_VEINS and VEGETATION are always on, and the type's native features are always added,
        // so validate's native-profile rule holds for every roll.
        EnumSet<RealmWorldFeature> features = EnumSet.of(RealmWorldFeature.ORE_VEINS, RealmWorldFeature.VEGETATION);
        features.addAll(RealmWorldOptions.nativeFeatures(type));
        if (type == RealmCreationOptions.WorldDimensionType.OVERWORLD) {
            features.addAll(EnumSet.of(RealmWorldFeature.CAVES, RealmWorldFeature.AQUIFERS, RealmWorldFeature.BEACHES));
            // Each optional feature gets its own coin flip. Features already added as native ones
            // stay on whatever the flip gives.
            for (RealmWorldFeature optional : List.of(RealmWorldFeature.RIVERS, RealmWorldFeature.RAVINES, RealmWorldFeature.GEODES, RealmWorldFeature.LAKES, RealmWorldFeature.LARGE_TREES)) {
                if (random.m_188499_()) features.add(optional);
            }
        } else if (type == RealmCreationOptions.WorldDimensionType.NETHER) {
            features.addAll(EnumSet.of(RealmWorldFeature.CAVES, RealmWorldFeature.AQUIFERS));
        } else if (type == RealmCreationOptions.WorldDimensionType.AETHER && random.m_188499_()) {
            features.add(RealmWorldFeature.LAKES);
        }

        RealmCreationOptions.SkyMode sky = switch (type) {
            case OVERWORLD, AETHER -> RealmCreationOptions.SkyMode.OVERWORLD;
            case NETHER -> RealmCreationOptions.SkyMode.NETHER_STYLE;
            case END -> RealmCreationOptions.SkyMode.END_STYLE;
        };
        // Gameplay rules are inherited from the source level and then filtered, which drops
        // WEATHER_CYCLE for types without weather.
        var rules = RealmWorldOptions.filterGameplayRules(type, RealmRulePolicy.inherited(source));
        candidate = candidate
            .withFeatures(features)
            .withEnvironment(RealmCreationOptions.TimeMode.SHARED_WITH_SERVER, sky, RealmWorldOptions.weather(type))
            .withGameplayRules(rules)
            .withCreationMode(RealmCreationMode.BASIC);

        // Pick up to three structures that can generate in one of the selected biomes.
        Registry<Structure> structureRegistry = source.m_9598_().m_175515_(Registries.f_256944_);
        // Keeps the structures whose biome set contains any chosen biome. Ids are sorted first so
        // that picks by index are stable, and a biome holder without a key makes orElseThrow fail
        // the roll.
        List<ResourceLocation> compatibleStructures = structureRegistry.m_6566_().stream().sorted()
            .filter(id -> structureRegistry.m_7745_(id).m_226559_().m_203614_().anyMatch(biome ->
                biomes.contains(biome.m_203543_().orElseThrow().m_135782_())))
            .toList();
        Set<ResourceLocation> structures = new LinkedHashSet<>();
        if (!compatibleStructures.isEmpty()) {
            // The drawn count is capped by the number of compatible structures, and a draw of 0
            // adds none.
            int number = Math.min(compatibleStructures.size(), random.m_188503_(4));
            // Draws with replacement into a set, so duplicates are absorbed. The loop stops after
            // number * 4 draws: with number 2 it tries at most 8 times and may end with only one
            // structure.
            for (int i = 0; i < number * 4 && structures.size() < number; i++) {
                structures.add(compatibleStructures.get(random.m_188503_(compatibleStructures.size())));
            }
        }
        return candidate.withStructures(structures);
    }

    private RealmBasicGenerator() {}
}
