// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean isRandomlyTicking() {
        return type.isRandomlyTicking();
    }

    public void randomTick(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos position,
            net.minecraft.util.RandomSource random) {
        type.randomTick(level, position, this, random);
    }
}
