/*
 * Picks a detail level from squared viewing distance and the target's largest dimension, then maps
 * that level to the step between sampled cells.
 */
package com.cyvitro.pocketrealms.client.snapshot;

/** Target-size-aware LOD policy: 0=far, 1=coarse, 2=standard, 3=exact. */
public final class MiniatureLodSelector {
    public static int select(double distanceSquared, int largestDimension) {
        if (distanceSquared > 96.0 * 96.0) return 0;
        // Example: at 10 blocks a 200-cell target gets level 1, since size alone lowers detail; at
        // 30 blocks (900 > 400) a 50-cell target gets 2.
        if (distanceSquared > 48.0 * 48.0 || largestDimension > 128) return 1;
        if (distanceSquared > 20.0 * 20.0 || largestDimension > 64) return 2;
        return 3;
    }

    public static int cellStride(int lod) {
        return switch (lod) {
            // The far level gets Integer.MAX_VALUE, and any level outside 0..2 gets a stride of 1.
            case 0 -> Integer.MAX_VALUE;
            case 1 -> 4;
            case 2 -> 2;
            default -> 1;
        };
    }

    private MiniatureLodSelector() {}
}
