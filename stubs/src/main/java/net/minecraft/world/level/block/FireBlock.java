// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fire: it takes a tick every 30 to 39 game ticks. While doFireTick holds, each leaves or log
 * block beside it may catch fire on that tick, and a fire with neither beside it burns out.
 */
public class FireBlock extends Block {
    public FireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos position, BlockState oldState, boolean moving) {
        if (level instanceof ServerLevel server) {
            server.scheduleTick(position, this, 30 + level.random.nextInt(10));
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        level.scheduleTick(position, this, 30 + random.nextInt(10));
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOFIRETICK)) {
            return;
        }
        boolean fuel = false;
        for (Direction direction : Direction.values()) {
            BlockPos near = position.relative(direction);
            BlockState nearState = level.getBlockState(near);
            if (nearState.getBlock() instanceof LeavesBlock || nearState.is(Blocks.OAK_LOG)) {
                fuel = true;
                if (random.nextInt(3) == 0) {
                    level.setBlock(near, defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        if (!fuel) {
            level.removeBlock(position, false);
        }
    }
}
