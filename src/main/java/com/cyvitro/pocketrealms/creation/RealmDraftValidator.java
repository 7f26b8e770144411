/*
 * Checks a draft configuration against the size limits, registry membership and option
 * combinations. Every check runs and collects its issues instead of stopping at the first one, so
 * one call reports all problems. A result with no issues means the draft is valid.
 */
package com.cyvitro.pocketrealms.creation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public final class RealmDraftValidator {
    private RealmDraftValidator() {
    }
    public static RealmValidationResult validate(RealmDraftConfiguration config,
            int cellSize, int margin, int maxWidth, int maxDepth,
            Predicate<ResourceLocation> biomeExists,
            Predicate<ResourceLocation> structureExists) {
        List<RealmValidationIssue> issues = new ArrayList<>();
        validateSize(config, cellSize, margin, maxWidth, maxDepth, issues);
        validateBiomes(config, biomeExists, issues);
        validateStructures(config, structureExists, issues);
        validateCombinations(config, issues);
        return new RealmValidationResult(issues);
    }
    private static void validateSize(RealmDraftConfiguration config, int cellSize,
            int margin, int maxWidth, int maxDepth, List<RealmValidationIssue> issues) {
        // The usable space is the cell minus a margin on each side, computed as a long so that a
        // large margin cannot overflow; for example, 1024 - 2*32 = 960.
        long available = cellSize - 2L * margin;
        // A width of 0, or a width of 100 (not a multiple of 16), both produce this issue.
        if (config.width() <= 0 || config.depth() <= 0
                || config.width() % 16 != 0 || config.depth() % 16 != 0) {
            issues.add(issue("size.chunk_alignment",
                    "Realm dimensions must be positive and aligned to 16-block chunks."));
        }
        if (config.width() > maxWidth || config.depth() > maxDepth
                || config.width() > available || config.depth() > available) {
            issues.add(issue("size.server_limit",
                    "Realm dimensions exceed the server allocation limits."));
        }
        // CUSTOM, whose size is 0, skips this check; STANDARD, for example, demands exactly 512 by
        // 512.
        if (config.sizeTier() != RealmSizeTier.CUSTOM
                && (config.width() != config.sizeTier().defaultSize()
                || config.depth() != config.sizeTier().defaultSize())) {
            issues.add(issue("size.tier_mismatch",
                    "A predefined size tier must use its defined dimensions."));
        }
        // The leftover of the cell must be a multiple of 32. With cell 1024 and width 512 the
        // leftover is 512, which passes. With width 496 it is 528, and 528 mod 32 is 16, which
        // fails. floorMod keeps the remainder non-negative when the width exceeds the cell.
        if (Math.floorMod(cellSize - config.width(), 32) != 0
                || Math.floorMod(cellSize - config.depth(), 32) != 0) {
            issues.add(issue("size.chunk_origin",
                    "Realm bounds must begin on chunk boundaries; adjust the cell size or realm dimensions."));
        }
    }
    private static void validateBiomes(RealmDraftConfiguration config,
            Predicate<ResourceLocation> biomeExists,
            List<RealmValidationIssue> issues) {
        // An empty list also skips the loop below, so it yields this issue, plus
        // biome.single_count in single-biome mode.
        if (config.biomes().isEmpty()) {
            issues.add(issue("biome.required",
                    "At least one biome identity is required."));
        }
        if (config.biomeMode() == RealmBiomeMode.SINGLE_BIOME
                && config.biomes().size() != 1) {
            issues.add(issue("biome.single_count",
                    "Single-biome mode requires exactly one biome."));
        }
        // Each repeat adds its own issue, so a biome listed three times adds two duplicate issues.
        // An unknown biome listed twice adds two unknown issues.
        Set<ResourceLocation> unique = new HashSet<>();
        for (ResourceLocation biome : config.biomes()) {
            if (!unique.add(biome)) {
                issues.add(issue("biome.duplicate", "Biome selections must be unique."));
            }
            if (!biomeExists.test(biome)) {
                issues.add(issue("biome.unknown", "Unknown or unavailable biome: " + biome));
            }
        }
    }
    private static void validateStructures(RealmDraftConfiguration config,
            Predicate<ResourceLocation> structureExists,
            List<RealmValidationIssue> issues) {
        // Each unknown structure gets an issue naming it; an empty list passes.
        for (ResourceLocation structure : config.structures()) {
            if (!structureExists.test(structure)) {
                issues.add(issue("structure.unknown",
                        "Unknown or unavailable structure: " + structure));
            }
        }
    }
    private static void validateCombinations(RealmDraftConfiguration config,
            List<RealmValidationIssue> issues) {
        // Void terrain must have empty feature and structure lists.
        if (config.terrainPreset() == RealmTerrainPreset.VOID
                && (!config.features().isEmpty() || !config.structures().isEmpty())) {
            issues.add(issue("terrain.void_features",
                    "Void terrain cannot enable natural features or structures."));
        }
        if (config.terrainPreset() == RealmTerrainPreset.CAVERN
                && config.skyMode()
                != RealmCreationOptions.SkyMode.ENCLOSED_CAVERN) {
            issues.add(issue("terrain.cavern_sky",
                    "Cavern terrain requires the enclosed-cavern sky mode."));
        }
        // Width and depth are both checked against the 512-block minimum.
        if (config.terrainPreset() == RealmTerrainPreset.AMPLIFIED
                && (config.width() < 512 || config.depth() < 512)) {
            issues.add(issue("terrain.amplified_size",
                    "Amplified terrain requires at least a 512-block realm."));
        }
        // Turning weather off while the WEATHER_CYCLE rule is selected is rejected.
        if (!config.weatherEnabled()
                && config.gameplayRules().contains(
                RealmCreationOptions.GameplayRule.WEATHER_CYCLE)) {
            issues.add(issue("environment.weather_cycle",
                    "Weather cycle cannot be enabled when weather is disabled."));
        }
    }
    private static RealmValidationIssue issue(String code, String message) {
        return new RealmValidationIssue(code, message);
    }
}
