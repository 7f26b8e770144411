// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.material;

/** A kind of fluid: empty, water or lava. */
public class Fluid {
    private final FluidState defaultFluidState = new FluidState(this);

    public FluidState defaultFluidState() {
        return defaultFluidState;
    }

    /** Whether a random tick that picks the fluid does something; the stand-in's fluids take none. */
    protected boolean isRandomlyTicking() {
        return false;
    }

    /** What the fluid does when a random tick picks it; most fluids do nothing. */
    protected void randomTick(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos position,
            FluidState state, net.minecraft.util.RandomSource random) {
    }
}
