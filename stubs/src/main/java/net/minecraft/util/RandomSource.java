// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;

/** A source of random numbers; one made from a seed gives the same numbers every time. */
public interface RandomSource {
    static RandomSource create() {
        return new LegacyRandomSource(new java.util.Random().nextLong());
    }

    static RandomSource create(long seed) {
        return new LegacyRandomSource(seed);
    }

    void setSeed(long seed);

    /** A number from 0 inclusive to bound exclusive. */
    int nextInt(int bound);

    /** A number from 0 inclusive to 1 exclusive. */
    double nextDouble();

    boolean nextBoolean();
}
