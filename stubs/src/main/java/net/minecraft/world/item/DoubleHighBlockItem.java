// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/** The item of a two-block-high block such as a door: it needs room for both halves. */
public class DoubleHighBlockItem extends BlockItem {
    public DoubleHighBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        if (!replaceable(context.getLevel(), context.getClickedPos().above())) {
            return InteractionResult.FAIL;
        }
        return super.place(context);
    }

    /** Both halves are placed: an EntityMultiPlaceEvent for the position and the one above. */
    @Override
    protected BlockEvent.EntityPlaceEvent placeEvent(Level level, BlockPos position, BlockState state,
            @Nullable Player player) {
        return new BlockEvent.EntityMultiPlaceEvent(level,
                List.of(new BlockSnapshot(position), new BlockSnapshot(position.above())), state, player);
    }
}
