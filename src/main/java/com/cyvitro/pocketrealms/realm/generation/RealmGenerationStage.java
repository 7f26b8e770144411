/*
 * Stages of a creation transaction. The service's advance calls move through them in declaration
 * order; COMPLETE and FAILED end it.
 */
package com.cyvitro.pocketrealms.realm.generation;

public enum RealmGenerationStage {
    VALIDATION,
    COST_RESERVATION,
    CELL_ALLOCATION,
    BIOME_CONFIGURATION,
    BASE_TERRAIN,
    CARVERS,
    SURFACE,
    ORES,
    FEATURES,
    STRUCTURES,
    BOUNDARY_FINALIZATION,
    ENTRY_AREA,
    REALM_CORE,
    INTERNAL_DOOR,
    PERMISSIONS,
    EXTERIOR_DOOR_BINDING,
    INITIAL_SNAPSHOT,
    FINAL_VALIDATION,
    COMPLETE,
    FAILED
}
