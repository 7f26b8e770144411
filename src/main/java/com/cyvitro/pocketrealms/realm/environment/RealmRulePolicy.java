/*
 * Works out which gameplay rules are in force for a realm. Realms in BASIC mode take them from the
 * vanilla game rules and dimension properties of the source level for the realm's dimension type;
 * other modes use the rules chosen in the configuration. Either way the set is passed through
 * RealmWorldOptions.filterGameplayRules with the dimension type. Nothing is cached, so every call
 * reflects the source level's current game rules.
 */
package com.cyvitro.pocketrealms.realm.environment;

import com.cyvitro.pocketrealms.creation.RealmCreationMode;
import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmWorldOptions;
import com.cyvitro.pocketrealms.creation.RealmWorldTypes;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public final class RealmRulePolicy {
    public static Set<RealmCreationOptions.GameplayRule> effective(
        ServerLevel pocketLevel, RealmDraftConfiguration config
    ) {
        // Because the inherited set is built again on each call, changing a game rule such as
        // doMobSpawning in the source level affects BASIC realms at once.
        var rules = config.creationMode() == RealmCreationMode.BASIC
            ? inherited(RealmWorldTypes.sourceLevel(pocketLevel.getServer(), config.worldDimensionType()))
            : config.gameplayRules();
        return RealmWorldOptions.filterGameplayRules(config.worldDimensionType(), rules);
    }

    /**
     * Starts from every rule and switches off the mapped ones whose source setting is false. Any
     * rule without a mapping, such as HUNGER, RESPAWNING_ALLOWED, TNT_EXPLOSIONS and
     * OTHER_EXPLOSIONS, therefore stays enabled.
     */
    public static Set<RealmCreationOptions.GameplayRule> inherited(ServerLevel source) {
        GameRules rules = source.getGameRules();
        // doMobSpawning drives hostile, passive and villager spawning, and doInsomnia drives
        // phantoms and insomnia. Raids need both disableRaids to be false and a dimension that has
        // raids. Weather is always off for nether and end sources. A randomTickSpeed of 0 turns
        // off RANDOM_TICKS, CROP_GROWTH and LEAF_DECAY together, and a maxEntityCramming of 0
        // turns off ENTITY_CRAMMING.
        var result = EnumSet.allOf(RealmCreationOptions.GameplayRule.class);
        set(result, RealmCreationOptions.GameplayRule.HOSTILE_MOB_SPAWNING,
            rules.getBoolean(GameRules.RULE_DOMOBSPAWNING));
        set(result, RealmCreationOptions.GameplayRule.PASSIVE_MOB_SPAWNING,
            rules.getBoolean(GameRules.RULE_DOMOBSPAWNING));
        set(result, RealmCreationOptions.GameplayRule.VILLAGER_SPAWNING,
            rules.getBoolean(GameRules.RULE_DOMOBSPAWNING));
        set(result, RealmCreationOptions.GameplayRule.PATROLS,
            rules.getBoolean(GameRules.RULE_DO_PATROL_SPAWNING));
        set(result, RealmCreationOptions.GameplayRule.RAIDS,
            !rules.getBoolean(GameRules.RULE_DISABLE_RAIDS) && source.dimensionType().hasRaids());
        set(result, RealmCreationOptions.GameplayRule.PHANTOM_SPAWNING,
            rules.getBoolean(GameRules.RULE_DOINSOMNIA));
        set(result, RealmCreationOptions.GameplayRule.INSOMNIA,
            rules.getBoolean(GameRules.RULE_DOINSOMNIA));
        set(result, RealmCreationOptions.GameplayRule.WANDERING_TRADERS,
            rules.getBoolean(GameRules.RULE_DO_TRADER_SPAWNING));
        set(result, RealmCreationOptions.GameplayRule.MOB_GRIEFING,
            rules.getBoolean(GameRules.RULE_MOBGRIEFING));
        set(result, RealmCreationOptions.GameplayRule.FIRE_SPREAD,
            rules.getBoolean(GameRules.RULE_DOFIRETICK));
        set(result, RealmCreationOptions.GameplayRule.FALL_DAMAGE,
            rules.getBoolean(GameRules.RULE_FALL_DAMAGE));
        set(result, RealmCreationOptions.GameplayRule.DROWNING,
            rules.getBoolean(GameRules.RULE_DROWNING_DAMAGE));
        set(result, RealmCreationOptions.GameplayRule.FREEZING,
            rules.getBoolean(GameRules.RULE_FREEZE_DAMAGE));
        set(result, RealmCreationOptions.GameplayRule.KEEP_INVENTORY,
            rules.getBoolean(GameRules.RULE_KEEPINVENTORY));
        set(result, RealmCreationOptions.GameplayRule.DAYLIGHT_CYCLE,
            rules.getBoolean(GameRules.RULE_DAYLIGHT));
        set(result, RealmCreationOptions.GameplayRule.WEATHER_CYCLE,
            !source.dimension().equals(Level.NETHER)
                && !source.dimension().equals(Level.END)
                && rules.getBoolean(GameRules.RULE_WEATHER_CYCLE));
        set(result, RealmCreationOptions.GameplayRule.RANDOM_TICKS,
            rules.getInt(GameRules.RULE_RANDOMTICKING) > 0);
        set(result, RealmCreationOptions.GameplayRule.CROP_GROWTH,
            rules.getInt(GameRules.RULE_RANDOMTICKING) > 0);
        set(result, RealmCreationOptions.GameplayRule.LEAF_DECAY,
            rules.getInt(GameRules.RULE_RANDOMTICKING) > 0);
        set(result, RealmCreationOptions.GameplayRule.ENTITY_CRAMMING,
            rules.getInt(GameRules.RULE_MAX_ENTITY_CRAMMING) > 0);
        set(result, RealmCreationOptions.GameplayRule.PVP,
            source.getServer().isPvpAllowed());
        set(result, RealmCreationOptions.GameplayRule.BEDS_ALLOWED,
            source.dimensionType().bedWorks());
        // Set.copyOf returns an unmodifiable set, so callers cannot change the result.
        return Set.copyOf(result);
    }

    /**
     * Adds or removes the key depending on the flag, so the result matches the flag whatever the
     * set held before.
     */
    private static void set(
        Set<RealmCreationOptions.GameplayRule> rules,
        RealmCreationOptions.GameplayRule key,
        boolean enabled
    ) {
        if (enabled) {
            rules.add(key);
        } else {
            rules.remove(key);
        }
    }

    private RealmRulePolicy() {
    }
}
