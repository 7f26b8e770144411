/*
 * Door roles, each fixing whether the door may lead into a realm, whether it may lead out of one,
 * and whether it must sit in pocket space. Every role that only exits requires pocket space. The
 * administrative gate both enters and exits without that requirement.
 */
package com.cyvitro.pocketrealms.door;

public enum RealmDoorRole {
    PRIMARY_ENTRANCE(true, false, false),
    SECONDARY_ENTRANCE(true, false, false),
    INTERNAL_RETURN(false, true, true),
    EMERGENCY_EXIT(false, true, true),
    ONE_WAY_ENTRANCE(true, false, false),
    ONE_WAY_EXIT(false, true, true),
    ADMINISTRATIVE_GATE(true, true, false);

    private final boolean entersRealm;
    private final boolean exitsRealm;
    private final boolean requiresPocketSpace;

    RealmDoorRole(boolean entersRealm, boolean exitsRealm, boolean requiresPocketSpace) {
        this.entersRealm = entersRealm;
        this.exitsRealm = exitsRealm;
        this.requiresPocketSpace = requiresPocketSpace;
    }

    public boolean mayEnterRealm() {
        return entersRealm;
    }

    public boolean mayExitRealm() {
        return exitsRealm;
    }

    public boolean requiresPocketSpace() {
        return requiresPocketSpace;
    }
}
