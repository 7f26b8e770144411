/*
 * Registry states that a stored door record can carry in the saved door registry.
 */
package com.cyvitro.pocketrealms.door;

public enum RealmDoorRegistryState {
    PLACED,
    PACKED,
    MISSING,
    REVOKED,
    QUARANTINED
}
