// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level;

public interface BlockGetter extends LevelHeightAccessor {
    net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos position);

    @org.jetbrains.annotations.Nullable
    net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(net.minecraft.core.BlockPos position);

    net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos position);
}
