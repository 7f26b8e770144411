/*
 * Fourteen realm states; ordinal and values() order follow this declaration.
 */
package com.cyvitro.pocketrealms.realm.lifecycle;

public enum RealmLifecycleState {
    RESERVED, CONFIGURING, VALIDATING, ALLOCATING, GENERATING, FINALIZING, READY, ACTIVE, DORMANT,
    ORPHANED, QUARANTINED, DELETING, DELETED, FAILED
}
