// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.chunk;

import java.util.BitSet;

/** One bit for each block of a chunk that a carver has carved, from the chunk's minimum height up. */
public class CarvingMask {
    private final int minY;
    private final BitSet mask;

    public CarvingMask(int height, int minY) {
        this.minY = minY;
        this.mask = new BitSet(256 * height);
    }

    public CarvingMask(long[] bits, int minY) {
        this.minY = minY;
        this.mask = BitSet.valueOf(bits);
    }

    /** The bits as longs; empty when no bit is set. */
    public long[] toArray() {
        return mask.toLongArray();
    }
}
