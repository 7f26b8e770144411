/*
 * Biome selection modes; encoded by ordinal with writeEnum, so constant order matters.
 */
package com.cyvitro.pocketrealms.creation;

public enum RealmBiomeMode {
    SINGLE_BIOME, BIOME_PALETTE, CLIMATE_GENERATED, CUSTOM_LAYOUT, VOID
}
