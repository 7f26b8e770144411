/*
 * Size tiers with the square side length in blocks that each one requires; CUSTOM's zero means no
 * fixed size is enforced.
 */
package com.cyvitro.pocketrealms.creation;

public enum RealmSizeTier {
    COMPACT(256),
    STANDARD(512),
    LARGE(1024),
    MEGABASE(2048),
    COLOSSAL(3072),
    CUSTOM(0);
    private final int defaultSize;
    RealmSizeTier(int defaultSize) {
        this.defaultSize = defaultSize;
    }
    public int defaultSize() {
        return defaultSize;
    }
}
