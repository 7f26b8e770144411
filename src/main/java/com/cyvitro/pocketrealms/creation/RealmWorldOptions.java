/*
 * Holds the option tables for each world type: allowed terrain presets, features, skies, weather
 * and gameplay rules. switchWorld uses these tables to carry a draft over to another type.
 * validate checks a draft against the same tables and returns every mismatch it finds rather than
 * stopping at the first.
 */
package com.cyvitro.pocketrealms.creation;

import com.cyvitro.pocketrealms.creation.RealmCreationOptions.GameplayRule;
import com.cyvitro.pocketrealms.creation.RealmCreationOptions.SkyMode;
import com.cyvitro.pocketrealms.creation.RealmCreationOptions.WorldDimensionType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class RealmWorldOptions {
    /**
     * Lists the terrain presets each world type accepts; validate rejects any preset not listed
     * here, for example AMPLIFIED on NETHER.
     */
    public static List<RealmTerrainPreset> terrain(WorldDimensionType type) {
        return switch (type) {
            case OVERWORLD -> List.of(RealmTerrainPreset.NORMAL, RealmTerrainPreset.LARGE_BIOMES, RealmTerrainPreset.AMPLIFIED, RealmTerrainPreset.CAVERN, RealmTerrainPreset.VOID);
            case NETHER -> List.of(RealmTerrainPreset.NORMAL, RealmTerrainPreset.CAVERN, RealmTerrainPreset.VOID);
            case END, AETHER -> List.of(RealmTerrainPreset.NORMAL, RealmTerrainPreset.VOID);
        };
    }

    /**
     * Lists the full set of features a type may enable, which includes that type's nativeFeatures.
     */
    public static Set<RealmWorldFeature> features(WorldDimensionType type) {
        return switch (type) {
            case OVERWORLD -> Set.of(RealmWorldFeature.CAVES, RealmWorldFeature.RAVINES, RealmWorldFeature.RIVERS,
                RealmWorldFeature.BEACHES, RealmWorldFeature.AQUIFERS, RealmWorldFeature.LAKES, RealmWorldFeature.SPRINGS,
                RealmWorldFeature.ORE_VEINS, RealmWorldFeature.VEGETATION, RealmWorldFeature.MUSHROOMS,
                RealmWorldFeature.LARGE_TREES, RealmWorldFeature.FLOWERS, RealmWorldFeature.GEODES);
            case NETHER -> Set.of(RealmWorldFeature.CAVES, RealmWorldFeature.AQUIFERS, RealmWorldFeature.SPRINGS,
                RealmWorldFeature.ORE_VEINS, RealmWorldFeature.VEGETATION, RealmWorldFeature.MUSHROOMS);
            case END -> Set.of(RealmWorldFeature.ORE_VEINS, RealmWorldFeature.VEGETATION);
            case AETHER -> Set.of(RealmWorldFeature.ORE_VEINS, RealmWorldFeature.VEGETATION,
                RealmWorldFeature.LAKES, RealmWorldFeature.LARGE_TREES, RealmWorldFeature.FLOWERS);
        };
    }

    /** Structural terrain carvers and surface generators must remain with the selected world shape. */
    public static Set<RealmWorldFeature> nativeFeatures(WorldDimensionType type) {
        return switch (type) {
            case OVERWORLD -> Set.of(RealmWorldFeature.CAVES, RealmWorldFeature.RAVINES,
                RealmWorldFeature.RIVERS, RealmWorldFeature.BEACHES);
            case NETHER -> Set.of(RealmWorldFeature.CAVES);
            case END, AETHER -> Set.of();
        };
    }

    /**
     * Gives the default sky for each type, which is also the first entry of skies and the sky that
     * switchWorld assigns.
     */
    public static SkyMode sky(WorldDimensionType type) {
        return switch (type) {
            case OVERWORLD, AETHER -> SkyMode.OVERWORLD;
            case NETHER -> SkyMode.NETHER_STYLE;
            case END -> SkyMode.END_STYLE;
        };
    }

    public static List<SkyMode> skies(WorldDimensionType type) {
        // Every type may also use the same five shared sky modes; only the native sky differs
        // between types.
        return List.of(sky(type), SkyMode.VOID, SkyMode.STARFIELD,
            SkyMode.CUSTOM_COLOR, SkyMode.ENCLOSED_CAVERN, SkyMode.CUSTOM_RESOURCE);
    }

    public static boolean weather(WorldDimensionType type) {
        // Only OVERWORLD and AETHER support weather. This gates the weather flag, the
        // WEATHER_CYCLE rule and the related validation issues.
        return type == WorldDimensionType.OVERWORLD || type == WorldDimensionType.AETHER;
    }

    public static Set<GameplayRule> gameplayRules(WorldDimensionType type) {
        // Allows all rules except WEATHER_CYCLE for types without weather.
        EnumSet<GameplayRule> supported = EnumSet.allOf(GameplayRule.class);
        if (!weather(type)) supported.remove(GameplayRule.WEATHER_CYCLE);
        return Set.copyOf(supported);
    }

    public static Set<GameplayRule> filterGameplayRules(WorldDimensionType type, Set<GameplayRule> requested) {
        // Copies into an EnumSet before intersecting, so the caller's set is left untouched.
        // Requesting WEATHER_CYCLE and one other rule for END returns just the other rule.
        EnumSet<GameplayRule> filtered = EnumSet.noneOf(GameplayRule.class);
        filtered.addAll(requested);
        filtered.retainAll(gameplayRules(type));
        return Set.copyOf(filtered);
    }

    /** Switching worlds resets all world-identifying fields instead of carrying stale registry references across. */
    public static RealmDraftConfiguration switchWorld(RealmDraftConfiguration current, WorldDimensionType target) {
        // Keeps only the features the target supports, then forces its native ones. An overworld
        // draft with CAVES, GEODES and FLOWERS switched to NETHER ends with just CAVES.
        EnumSet<RealmWorldFeature> retainedFeatures = EnumSet.noneOf(RealmWorldFeature.class);
        retainedFeatures.addAll(current.features());
        retainedFeatures.retainAll(features(target));
        retainedFeatures.addAll(nativeFeatures(target));
        // Time mode carries over. The sky becomes the target's default, and weather stays on only
        // if it was on and the target allows it.
        return current.withWorldDimensionType(target)
            .withTerrain(RealmTerrainPreset.NORMAL)
            .withBiome(RealmBiomeMode.SINGLE_BIOME, List.of(RealmWorldTypes.defaultBiome(target)))
            .withStructures(Set.of())
            .withFeatures(retainedFeatures)
            .withEnvironment(current.timeMode(), sky(target), weather(target) && current.weatherEnabled())
            .withGameplayRules(filterGameplayRules(target, current.gameplayRules()));
    }

    public static List<RealmValidationIssue> validate(RealmDraftConfiguration draft) {
        ArrayList<RealmValidationIssue> issues = new ArrayList<>();
        WorldDimensionType type = draft.worldDimensionType();
        if (!terrain(type).contains(draft.terrainPreset())) {
            issues.add(new RealmValidationIssue("terrain.world_type",
                draft.terrainPreset() + " is not supported for " + type + "."));
        }
        for (RealmWorldFeature feature : draft.features()) {
            if (!features(type).contains(feature)) {
                issues.add(new RealmValidationIssue("feature.world_type",
                    feature + " is not supported for " + type + "."));
            }
        }
        // VOID terrain is exempt from the native-feature rule. Any other preset must keep every
        // native feature, so an overworld NORMAL draft without RIVERS gets this issue.
        if (draft.terrainPreset() != RealmTerrainPreset.VOID && !draft.features().containsAll(nativeFeatures(type))) {
            issues.add(new RealmValidationIssue("feature.native_profile",
                "Native caves, ravines, rivers and shores follow the selected world's generator and cannot be individually disabled."));
        }
        if (!skies(type).contains(draft.skyMode())) {
            issues.add(new RealmValidationIssue("sky.world_type", "Choose a sky appropriate to " + type + "."));
        }
        if (!weather(type) && draft.weatherEnabled()) {
            issues.add(new RealmValidationIssue("weather.world_type", "Weather is unavailable for " + type + "."));
        }
        if (!weather(type) && draft.gameplayRules().contains(GameplayRule.WEATHER_CYCLE)) {
            issues.add(new RealmValidationIssue("weather_cycle.world_type",
                "Overworld weather cycles are unavailable for " + type + "."));
        }
        // Returns an immutable list; an empty list means the draft passed every check.
        return List.copyOf(issues);
    }

    private RealmWorldOptions() {}
}
