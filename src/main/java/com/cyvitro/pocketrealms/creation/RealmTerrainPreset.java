/*
 * Terrain presets; the validator restricts VOID, CAVERN and AMPLIFIED when combined with other
 * settings.
 */
package com.cyvitro.pocketrealms.creation;

public enum RealmTerrainPreset {
    FLAT,
    NORMAL,
    AMPLIFIED,
    LARGE_BIOMES,
    CENTRAL_ISLAND,
    ARCHIPELAGO,
    OCEAN_WORLD,
    CAVERN,
    SKY_ISLANDS,
    FLOATING_CONTINENTS,
    MOUNTAIN_BASIN,
    ENCLOSED_VALLEY,
    VOID,
    CUSTOM
}
