package com.cyvitro.pocketrealms.realm.allocation;

/**
 * An immutable block box, inclusive on every axis: min == max is a one-block box.
 */
public record RealmBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public int width() {
        return maxX - minX + 1;
    }

    public int depth() {
        return maxZ - minZ + 1;
    }

    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    public boolean intersects(RealmBounds other) {
        return minX <= other.maxX && maxX >= other.minX
                && minY <= other.maxY && maxY >= other.minY
                && minZ <= other.maxZ && maxZ >= other.minZ;
    }
}
