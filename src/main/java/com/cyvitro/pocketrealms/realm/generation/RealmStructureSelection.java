/*
 * Turns a seed into a reproducible index into a positive weight array, with each index chosen in
 * proportion to its weight.
 */
package com.cyvitro.pocketrealms.realm.generation;

/** Deterministic weighted choice used by structure planning. */
final class RealmStructureSelection {
    static int choose(int[] weights, long seed) {
        long total = 0L;
        for (int weight : weights) {
            if (weight <= 0) {
                throw new IllegalArgumentException("Structure weight must be positive");
            }
            // Non-positive weights throw, and addExact throws on overflow; a total of zero occurs
            // only for an empty array.
            total = Math.addExact(total, weight);
        }
        if (total == 0L) {
            return -1;
        }

        long value = seed;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;

        // Mixed seed modulo total gives 0..total-1; with weights {3, 5} and pick 6, 6 ≥ 3 leaves
        // 3, and 3 < 5 returns index 1.
        long pick = Math.floorMod(value ^ (value >>> 31), total);
        for (int i = 0; i < weights.length; i++) {
            if (pick < weights[i]) {
                return i;
            }
            pick -= weights[i];
        }
        throw new AssertionError("Unreachable structure selection");
    }

    private RealmStructureSelection() {}
}
