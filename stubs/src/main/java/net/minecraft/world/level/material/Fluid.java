// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.material;

/** A kind of fluid: empty, water or lava. */
public class Fluid {
    private final FluidState defaultFluidState = new FluidState(this);

    public FluidState defaultFluidState() {
        return defaultFluidState;
    }

    /** What the fluid does when a random tick picks it; most fluids do nothing. */
    protected void randomTick(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos position,
            FluidState state, net.minecraft.util.RandomSource random) {
    }
}
