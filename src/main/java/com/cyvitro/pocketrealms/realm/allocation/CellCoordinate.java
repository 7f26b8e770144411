/*
 * Packs x into the high 32 bits and masked z into the low 32 bits of a long, reversibly.
 */
package com.cyvitro.pocketrealms.realm.allocation;

/** Integer cell coordinate in allocation space. */
public record CellCoordinate(int x, int z) {
    public long packed() { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }

    public static CellCoordinate unpack(long packed) {
        return new CellCoordinate((int) (packed >> 32), (int) packed);
    }
}
