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

/**
 * Resolves which gameplay rules are in force for a realm configuration.
 */
public final class RealmRulePolicy {
    public static Set<RealmCreationOptions.GameplayRule> effective(
        ServerLevel pocketLevel, RealmDraftConfiguration config
    ) {
        // BASIC realms read the source level's game rules again on every call, so changes there
        // apply at once. Other modes use the stored selection. Both results are then filtered by
        // dimension type.
        var rules = config.creationMode() == RealmCreationMode.BASIC
            ? inherited(RealmWorldTypes.sourceLevel(pocketLevel.m_7654_(), config.worldDimensionType()))
            : config.gameplayRules();
        return RealmWorldOptions.filterGameplayRules(config.worldDimensionType(), rules);
    }

    public static Set<RealmCreationOptions.GameplayRule> inherited(ServerLevel source) {
        GameRules rules = source.m_46469_();
        // The set starts full, so any rule not set below stays enabled. Several rules share one
        // game rule: the three spawning rules follow one, and phantoms and insomnia follow
        // another. Random ticks, crop growth and leaf decay are all on only when one integer rule
        // is above 0. RAIDS is on only when its game rule is false and the dimension-type flag
        // holds. WEATHER_CYCLE is always off for the two listed level keys.
        var result = EnumSet.allOf(RealmCreationOptions.GameplayRule.class);
        set(result, RealmCreationOptions.GameplayRule.HOSTILE_MOB_SPAWNING,
            rules.m_46207_(GameRules.f_46134_));
        set(result, RealmCreationOptions.GameplayRule.PASSIVE_MOB_SPAWNING,
            rules.m_46207_(GameRules.f_46134_));
        set(result, RealmCreationOptions.GameplayRule.VILLAGER_SPAWNING,
            rules.m_46207_(GameRules.f_46134_));
        set(result, RealmCreationOptions.GameplayRule.PATROLS,
            rules.m_46207_(GameRules.f_46124_));
        set(result, RealmCreationOptions.GameplayRule.RAIDS,
            !rules.m_46207_(GameRules.f_46154_) && source.m_6042_().m_63963_());
        set(result, RealmCreationOptions.GameplayRule.PHANTOM_SPAWNING,
            rules.m_46207_(GameRules.f_46155_));
        set(result, RealmCreationOptions.GameplayRule.INSOMNIA,
            rules.m_46207_(GameRules.f_46155_));
        set(result, RealmCreationOptions.GameplayRule.WANDERING_TRADERS,
            rules.m_46207_(GameRules.f_46125_));
        set(result, RealmCreationOptions.GameplayRule.MOB_GRIEFING,
            rules.m_46207_(GameRules.f_46132_));
        set(result, RealmCreationOptions.GameplayRule.FIRE_SPREAD,
            rules.m_46207_(GameRules.f_46131_));
        set(result, RealmCreationOptions.GameplayRule.FALL_DAMAGE,
            rules.m_46207_(GameRules.f_46122_));
        set(result, RealmCreationOptions.GameplayRule.DROWNING,
            rules.m_46207_(GameRules.f_46121_));
        set(result, RealmCreationOptions.GameplayRule.FREEZING,
            rules.m_46207_(GameRules.f_151485_));
        set(result, RealmCreationOptions.GameplayRule.KEEP_INVENTORY,
            rules.m_46207_(GameRules.f_46133_));
        set(result, RealmCreationOptions.GameplayRule.DAYLIGHT_CYCLE,
            rules.m_46207_(GameRules.f_46140_));
        set(result, RealmCreationOptions.GameplayRule.WEATHER_CYCLE,
            !source.m_46472_().equals(Level.f_46429_)
                && !source.m_46472_().equals(Level.f_46430_)
                && rules.m_46207_(GameRules.f_46150_));
        set(result, RealmCreationOptions.GameplayRule.RANDOM_TICKS,
            rules.m_46215_(GameRules.f_46143_) > 0);
        set(result, RealmCreationOptions.GameplayRule.CROP_GROWTH,
            rules.m_46215_(GameRules.f_46143_) > 0);
        set(result, RealmCreationOptions.GameplayRule.LEAF_DECAY,
            rules.m_46215_(GameRules.f_46143_) > 0);
        set(result, RealmCreationOptions.GameplayRule.ENTITY_CRAMMING,
            rules.m_46215_(GameRules.f_46149_) > 0);
        set(result, RealmCreationOptions.GameplayRule.PVP,
            source.m_7654_().m_129799_());
        set(result, RealmCreationOptions.GameplayRule.BEDS_ALLOWED,
            source.m_6042_().f_63862_());
        // The result is an unmodifiable copy, so callers cannot alter it.
        return Set.copyOf(result);
    }

    private static void set(
        Set<RealmCreationOptions.GameplayRule> rules,
        RealmCreationOptions.GameplayRule key,
        boolean enabled
    ) {
        // Adding or removing is idempotent, so setting a rule twice is harmless.
        if (enabled) {
            rules.add(key);
        } else {
            rules.remove(key);
        }
    }

    private RealmRulePolicy() {
    }
}
