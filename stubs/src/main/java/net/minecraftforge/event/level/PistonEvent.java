// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

public class PistonEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    @Nullable
    private final PistonStructureResolver structureHelper;

    public PistonEvent(LevelAccessor level, BlockPos pos, @Nullable PistonStructureResolver structureHelper) {
        this.level = level;
        this.pos = pos;
        this.structureHelper = structureHelper;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    /** The piston's own position. */
    public BlockPos getPos() {
        return pos;
    }

    @Nullable
    public PistonStructureResolver getStructureHelper() {
        return structureHelper;
    }

    /** Cancelable: a cancelled piston does not move. */
    public static class Pre extends PistonEvent {
        public Pre(LevelAccessor level, BlockPos pos, @Nullable PistonStructureResolver structureHelper) {
            super(level, pos, structureHelper);
        }
    }
}
