// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/**
 * A player's game mode and the host's actions for the player: using an item on a block or in
 * the air, and breaking a block, with the events Forge posts for them.
 */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean isCreative() {
        return gameModeForPlayer == GameType.CREATIVE;
    }

    public void changeGameModeForPlayer(GameType gameType) {
        gameModeForPlayer = gameType;
    }

    /**
     * The player uses the stack in the hand on the block the hit names. PlayerInteractEvent
     * RightClickBlock comes first; cancelled, nothing happens. Then the block's useItemOn, and
     * when that passes to the default interaction (main hand only) its useWithoutItem; a sneaking
     * player holding anything skips the block, unless the items of both hands let a sneaking use
     * pass through (doesSneakBypassUse). Last the item's useOn, whose count creative mode
     * keeps. A FAIL from the block ends the use.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        BlockPos position = hit.getBlockPos();
        if (gameModeForPlayer == GameType.SPECTATOR
                || MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, position))) {
            return InteractionResult.PASS;
        }
        BlockState state = level.getBlockState(position);
        boolean holding = !player.getMainHandItem().isEmpty()
                || !player.getItemInHand(InteractionHand.OFF_HAND).isEmpty();
        boolean bypass = player.getMainHandItem().doesSneakBypassUse(level, position, player)
                && player.getItemInHand(InteractionHand.OFF_HAND).doesSneakBypassUse(level, position, player);
        if (!(player.isShiftKeyDown() && holding && !bypass)) {
            ItemInteractionResult blockResult = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (blockResult.consumesAction() || blockResult == ItemInteractionResult.FAIL) {
                return blockResult.result();
            }
            if (blockResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                    && hand == InteractionHand.MAIN_HAND) {
                InteractionResult withoutItem = state.useWithoutItem(level, player, hit);
                if (withoutItem.consumesAction() || withoutItem == InteractionResult.FAIL) {
                    return withoutItem;
                }
            }
        }
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        int count = stack.getCount();
        InteractionResult itemResult = stack.getItem().useOn(new UseOnContext(level, player, hand, stack, hit));
        if (isCreative()) {
            stack.setCount(count);
        }
        return itemResult;
    }

    /**
     * The player uses the stack in the hand in the air: the item's use, whose resulting stack
     * goes into the hand (creative mode keeps the count of the same stack).
     */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> used = stack.getItem().use(level, player, hand);
        ItemStack result = used.getObject();
        if (used.getResult() == InteractionResult.FAIL) {
            return InteractionResult.FAIL;
        }
        if (isCreative() && result == stack) {
            result.setCount(count);
        }
        player.setItemInHand(hand, result.isEmpty() ? ItemStack.EMPTY : result);
        return used.getResult();
    }

    /**
     * The player breaks the block: BlockEvent.BreakEvent first, cancelled nothing happens; then
     * the block's playerWillDestroy, its removal, and outside creative mode its playerDestroy,
     * which drops its loot. False when nothing was broken.
     */
    public boolean destroyBlock(BlockPos position) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(position);
        if (state.isAir() || gameModeForPlayer == GameType.SPECTATOR
                || MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, position, state, player))) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(position);
        Block block = state.getBlock();
        BlockState destroyed = block.playerWillDestroy(level, position, state, player);
        boolean removed = level.removeBlock(position, false);
        if (removed && !isCreative()) {
            block.playerDestroy(level, player, position, destroyed, blockEntity, player.getMainHandItem().copy());
        }
        return removed;
    }
}
