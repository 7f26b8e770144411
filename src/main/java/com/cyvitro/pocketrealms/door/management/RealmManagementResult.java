package com.cyvitro.pocketrealms.door.management;

/** Result codes for realm and door management requests. */
public enum RealmManagementResult {
    SUCCESS,
    REALM_NOT_FOUND,
    REALM_UNAVAILABLE,
    DOOR_NOT_FOUND,
    INVALID_DOOR,
    ACCESS_DENIED,
    INVALID_ROLE,
    /**
     * Revoking the primary door found no other entrance to promote.
     */
    PRIMARY_DOOR_REQUIRED,
    INVALID_OWNER
}
