// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.fluids.capability;

import net.minecraftforge.fluids.FluidStack;

import org.jetbrains.annotations.NotNull;

/** Tanks of fluid that automation may fill and drain. */
public interface IFluidHandler {
    enum FluidAction {
        EXECUTE,
        SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }
    }

    int getTanks();

    @NotNull
    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, @NotNull FluidStack stack);

    /** Returns the amount filled (or, simulated, that would be). */
    int fill(FluidStack resource, FluidAction action);

    /** Drains up to the resource's amount of that fluid. */
    @NotNull
    FluidStack drain(FluidStack resource, FluidAction action);

    /** Drains up to maxDrain of whatever fluid is held. */
    @NotNull
    FluidStack drain(int maxDrain, FluidAction action);
}
