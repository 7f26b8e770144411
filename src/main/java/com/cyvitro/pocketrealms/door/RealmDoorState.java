/*
 * Lifecycle states of a door binding, from unbound through ready to the failure states.
 */
package com.cyvitro.pocketrealms.door;

public enum RealmDoorState {
    UNBOUND,
    CONFIGURING,
    VALIDATING,
    GENERATING,
    READY,
    LOCKED,
    DISABLED,
    ORPHANED,
    QUARANTINED,
    ERROR
}
