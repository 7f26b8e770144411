package com.cyvitro.pocketrealms.creation;

/** Creation workflow used for a realm configuration. */
public enum RealmCreationMode {
    /**
     * RealmBasicGenerator always marks its drafts BASIC.
     */
    BASIC,
    ADVANCED
}
