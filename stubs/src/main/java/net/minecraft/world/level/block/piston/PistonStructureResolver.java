// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The blocks a piston moves. Extending, the line of blocks in front of the piston is pushed, at
 * most 12, and a replaceable block at its end is destroyed; retracting, the block in front of the
 * head is pulled.
 */
public class PistonStructureResolver {
    private static final int MAX_PUSH = 12;

    private final Level level;
    private final BlockPos startPos;
    private final boolean extending;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.extending = extending;
        this.startPos = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
    }

    /** Fills the push and destroy lists; false when the blocks cannot be moved. */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos position = startPos;
        while (true) {
            BlockState state = level.getBlockState(position);
            if (state.isAir()) {
                return true;
            }
            if (state.canBeReplaced()) {
                if (extending) {
                    toDestroy.add(position);
                }
                return true;
            }
            if (toPush.size() == MAX_PUSH) {
                return false;
            }
            toPush.add(position);
            if (!extending) {
                return true;
            }
            position = position.relative(pushDirection);
        }
    }

    public List<BlockPos> getToPush() {
        return toPush;
    }

    public List<BlockPos> getToDestroy() {
        return toDestroy;
    }

    public Direction getPushDirection() {
        return pushDirection;
    }
}
