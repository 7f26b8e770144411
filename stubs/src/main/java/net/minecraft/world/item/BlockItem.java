// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** An item that places its block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /**
     * Sets the block's placement state at the clicked position when the block there can be
     * replaced, lets the block know who placed it, and uses up one item unless the player is in
     * creative mode. On the server the place event is posted first; cancelled, nothing is placed.
     */
    public InteractionResult place(BlockPlaceContext context) {
        BlockState state = block.getStateForPlacement(context);
        Level level = context.getLevel();
        BlockPos position = context.getClickedPos();
        if (state == null || !replaceable(level, position)) {
            return InteractionResult.FAIL;
        }
        Player player = context.getPlayer();
        if (!level.isClientSide() && MinecraftForge.EVENT_BUS.post(placeEvent(level, position, state, player))) {
            return InteractionResult.FAIL;
        }
        if (!level.setBlock(position, state, Block.UPDATE_ALL)) {
            return InteractionResult.FAIL;
        }
        ItemStack stack = context.getItemInHand();
        BlockState placed = level.getBlockState(position);
        if (placed.is(state.getBlock())) {
            placed.getBlock().setPlacedBy(level, position, placed, player, stack);
        }
        if (player == null || !player.isCreative()) {
            stack.shrink(1);
        }
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    /** Air and replaceable blocks such as grass give way to a placed block. */
    protected static boolean replaceable(Level level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        return state.isAir() || state.canBeReplaced();
    }

    /** The event posted before the block is placed: an EntityPlaceEvent for the one position. */
    protected BlockEvent.EntityPlaceEvent placeEvent(Level level, BlockPos position, BlockState state,
            @Nullable Player player) {
        return new BlockEvent.EntityPlaceEvent(level, position, state, player);
    }

    /** Stores the tag, marked with the block entity type's id, as the stack's block entity data. */
    public static void setBlockEntityData(ItemStack stack, BlockEntityType<?> type, CompoundTag tag) {
        CompoundTag data = tag.copy();
        data.remove("id");
        if (data.isEmpty()) {
            stack.remove(DataComponents.BLOCK_ENTITY_DATA);
            return;
        }
        data.putString("id", ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type).toString());
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(data));
    }
}
