package com.cyvitro.pocketrealms.creation;

/** Immutable vocabularies for each creation selection category. */
public final class RealmCreationOptions {
    /**
     * All of these enums travel by ordinal in RealmDraftConfiguration, so constants may only be
     * appended.
     */
    public enum TimeMode {
        SHARED_WITH_SERVER, INDEPENDENT_CYCLE, FIXED_DAY, FIXED_NOON, FIXED_SUNSET,
        FIXED_NIGHT, OFFSET_FROM_SERVER
    }

    public enum SkyMode {
        OVERWORLD, VOID, STARFIELD, CUSTOM_COLOR, NETHER_STYLE, END_STYLE,
        ENCLOSED_CAVERN, CUSTOM_RESOURCE
    }

    /**
     * The number of constants caps how many rules a decoded draft may list.
     */
    public enum GameplayRule {
        HOSTILE_MOB_SPAWNING, PASSIVE_MOB_SPAWNING, VILLAGER_SPAWNING, PATROLS, RAIDS,
        PHANTOM_SPAWNING, MOB_GRIEFING, FIRE_SPREAD, TNT_EXPLOSIONS, OTHER_EXPLOSIONS,
        FALL_DAMAGE, DROWNING, FREEZING, HUNGER, CROP_GROWTH, LEAF_DECAY, RANDOM_TICKS,
        BEDS_ALLOWED, RESPAWNING_ALLOWED, KEEP_INVENTORY, PVP, ENTITY_CRAMMING,
        WANDERING_TRADERS, INSOMNIA, DAYLIGHT_CYCLE, WEATHER_CYCLE
    }

    /**
     * The world whose biomes, materials and generator a realm follows. Also sent by ordinal to
     * clients and in reconnect options.
     */
    public enum WorldDimensionType {
        OVERWORLD, NETHER, END, AETHER
    }

    private RealmCreationOptions() {}
}
