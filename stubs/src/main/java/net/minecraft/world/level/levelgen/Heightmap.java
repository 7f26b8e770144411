// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

/** The height of a column's top block of a kind; the stand-in works it out when asked. */
public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        /** Blocks that stop movement, and fluids. */
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        /** Whether a block of that state counts as the column's top. */
        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
