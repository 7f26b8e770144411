/*
 * Constants naming natural world-generation features; they carry no data or behaviour.
 */
package com.cyvitro.pocketrealms.creation;

public enum RealmWorldFeature {
    CAVES,
    RAVINES,
    AQUIFERS,
    UNDERGROUND_LAKES,
    LAVA_LAKES,
    SPRINGS,
    GEODES,
    ORE_VEINS,
    LAKES,
    RIVERS,
    BEACHES,
    WATERFALLS,
    VEGETATION,
    LARGE_TREES,
    FLOWERS,
    MUSHROOMS
}
