// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.core;

/** A 16 x 16 x 16 section of a level, by section coordinates (block coordinates shifted right by 4). */
public class SectionPos {
    private final int x;
    private final int y;
    private final int z;

    private SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SectionPos of(BlockPos position) {
        return new SectionPos(position.getX() >> 4, position.getY() >> 4, position.getZ() >> 4);
    }

    public int minBlockX() {
        return x << 4;
    }

    public int minBlockY() {
        return y << 4;
    }

    public int minBlockZ() {
        return z << 4;
    }

    public int maxBlockX() {
        return (x << 4) + 15;
    }

    public int maxBlockY() {
        return (y << 4) + 15;
    }

    public int maxBlockZ() {
        return (z << 4) + 15;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SectionPos section && x == section.x && y == section.y && z == section.z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }
}
