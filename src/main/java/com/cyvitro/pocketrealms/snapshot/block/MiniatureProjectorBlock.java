/*
 * Implements a horizontally facing projector block whose block entity holds its configuration, and
 * sends every click through one `interact` method. With an empty hand, a configured projector
 * opens its configuration menu once the realm grants MANAGE_MINIATURES. Holding a bound realm door
 * item runs a staged flow. The first click for a realm, or any click while that preview is
 * invalid, asks SnapshotService to prepare a preview. A later click, once the preview matches and
 * is valid, creates the display. When the block is replaced by a different block, its display is
 * removed through SnapshotService.
 */
package com.cyvitro.pocketrealms.snapshot.block;

import com.cyvitro.pocketrealms.door.binding.RealmDoorBinding;
import com.cyvitro.pocketrealms.door.item.RealmDoorItem;
import com.cyvitro.pocketrealms.menu.ProjectorConfigurationMenu;
import com.cyvitro.pocketrealms.permission.RealmAction;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.snapshot.SnapshotGeometry;
import com.cyvitro.pocketrealms.snapshot.SnapshotSavedData;
import com.cyvitro.pocketrealms.snapshot.SnapshotService;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A projector that previews or displays a captured realm snapshot.
 */
public final class MiniatureProjectorBlock extends BaseEntityBlock {
    /**
     * `simpleCodec` rebuilds the block from its Properties alone, so FACING and the block entity
     * data are not part of this codec.
     */
    private static final MapCodec<MiniatureProjectorBlock> CODEC = simpleCodec(MiniatureProjectorBlock::new);

    /**
     * The stored facing is passed to SnapshotService as the direction for both preview preparation
     * and display creation.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public MiniatureProjectorBlock(Properties properties) {
        super(properties);
        // North is only the registered default; placement replaces it with the placer's facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MiniatureProjectorBlockEntity(pos, state);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Uses the direction the placing player looks along, so the projector is oriented away
        // from them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Treated as a main-hand click, so `interact` tests the main hand to decide between the
        // menu branch and the door-item branch.
        return interact(state, level, pos, player, InteractionHand.MAIN_HAND, hitResult);
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult
    ) {
        InteractionResult result = interact(state, level, pos, player, hand, hitResult);
        // A PASS from `interact` (an item that is not a bound door) becomes
        // PASS_TO_DEFAULT_BLOCK_INTERACTION, so the game can fall back to the empty-hand handling.
        return switch (result) {
            case SUCCESS, SUCCESS_NO_ITEM_USED -> ItemInteractionResult.SUCCESS;
            case CONSUME -> ItemInteractionResult.CONSUME;
            case FAIL -> ItemInteractionResult.FAIL;
            default -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }

    private InteractionResult interact(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult
    ) {
        // Empty-hand branch: only a projector that already has both a display and a realm can open
        // the configuration menu.
        if (player.getItemInHand(hand).isEmpty()) {
            // The client answers SUCCESS without checking anything; the server does the lookups
            // and opens the menu.
            if (level.isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            if (!(player instanceof ServerPlayer serverPlayer)
                    || !(level.getBlockEntity(pos) instanceof MiniatureProjectorBlockEntity projector)
                    || projector.displayId() == null
                    || projector.realmId() == null) {
                return InteractionResult.FAIL;
            }
            // A display or realm id that no longer resolves yields null, and the permission check
            // below then denies access.
            var display = SnapshotSavedData.get(serverPlayer.getServer())
                    .display(projector.displayId())
                    .orElse(null);
            var realm = PocketRealmSavedData.get(serverPlayer.getServer())
                    .getRealm(projector.realmId())
                    .orElse(null);
            // `hasPermissions(2)` passes the player's operator-level flag to the realm's
            // permission check along with MANAGE_MINIATURES.
            boolean allowed = display != null && realm != null
                    && realm.permissions().allows(serverPlayer.getUUID(), RealmAction.MANAGE_MINIATURES,
                    null, serverPlayer.hasPermissions(2), false, false, false);
            if (!allowed) {
                player.displayClientMessage(Component.translatable("message.pocketrealms.management.denied"), true);
                return InteractionResult.FAIL;
            }
            // The centre uses integer halving; for example, minX 100 and width 40 give centerX
            // 120, and width 41 also gives 120.
            int centerX = display.captureBounds().minX() + display.captureBounds().width() / 2;
            int centerZ = display.captureBounds().minZ() + display.captureBounds().depth() / 2;
            // The chunk diameter is the capture width in whole chunks, clamped to 1..7. Width
            // 40 gives 40/16 = 2; width 200 gives 12, clamped to 7; width 10 gives 0, raised to 1.
            int chunkDiameter = Math.max(1, Math.min(SnapshotGeometry.CAPTURE_CHUNK_DIAMETER, display.captureBounds().width() / 16));
            // The buffer writes the same eight values, in the same order, that the server-side
            // menu receives after the container id and inventory.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, playerInventory, menuPlayer) -> new ProjectorConfigurationMenu(containerId, playerInventory,
                            pos, display.displayId(), centerX, centerZ, chunkDiameter, projector.showEntities(),
                            projector.showBlockEntities(), projector.showFluids()),
                    Component.translatable("menu.pocketrealms.projector_configuration")
            ), buffer -> {
                buffer.writeBlockPos(pos);
                buffer.writeUUID(display.displayId());
                buffer.writeInt(centerX);
                buffer.writeInt(centerZ);
                buffer.writeVarInt(chunkDiameter);
                buffer.writeBoolean(projector.showEntities());
                buffer.writeBoolean(projector.showBlockEntities());
                buffer.writeBoolean(projector.showFluids());
            });
            // CONSUME on the server pairs with the client's SUCCESS for the same click.
            return InteractionResult.CONSUME;
        }
        // Only a door item whose binding is bound counts; any other item returns PASS and leaves
        // the click to default handling.
        var binding = RealmDoorItem.readBinding(player.getItemInHand(hand))
                .filter(RealmDoorBinding::isBound);
        if (binding.isEmpty()) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel serverLevel)
                || !(player instanceof ServerPlayer serverPlayer)
                || !(level.getBlockEntity(pos) instanceof MiniatureProjectorBlockEntity projector)) {
            return InteractionResult.FAIL;
        }
        // The binding is known to be present here because the empty case returned above.
        var realmId = binding.orElseThrow().realmId();
        // Stage one: a preview for another realm, or no preview at all, is replaced by a fresh
        // preview for this realm; the click always consumes, even when the preview is blocked.
        if (!projector.previewMatches(realmId)) {
            boolean ready;
            // An IllegalArgumentException from the service is reported as a blocked preview
            // instead of escaping the click.
            try {
                ready = SnapshotService.prepareDefaultPreview(serverPlayer, serverLevel, pos, state.getValue(FACING), realmId, projector);
            } catch (IllegalArgumentException exception) {
                ready = false;
            }
            player.displayClientMessage(Component.translatable(ready
                    ? "message.pocketrealms.projector.preview_ready"
                    : "message.pocketrealms.projector.preview_blocked"), true);
            return InteractionResult.CONSUME;
        }
        // Stage two: a preview for this realm that was stored as invalid is re-prepared on each
        // click until it becomes valid.
        if (!projector.previewValid()) {
            boolean ready;
            try {
                ready = SnapshotService.prepareDefaultPreview(serverPlayer, serverLevel, pos, state.getValue(FACING), realmId, projector);
            } catch (IllegalArgumentException exception) {
                ready = false;
            }
            player.displayClientMessage(Component.translatable(ready
                    ? "message.pocketrealms.projector.preview_ready"
                    : "message.pocketrealms.projector.preview_blocked"), true);
            return InteractionResult.CONSUME;
        }
        // Stage three: the matching, valid preview is turned into a display; unlike the preview
        // stages, failure returns FAIL.
        boolean created;
        try {
            created = SnapshotService.createDefaultDisplay(serverPlayer, serverLevel, pos, state.getValue(FACING), realmId, projector);
        } catch (IllegalArgumentException exception) {
            created = false;
        }
        player.displayClientMessage(Component.translatable(created
                ? "message.pocketrealms.projector.configured"
                : "message.pocketrealms.projector.failed"), true);
        return created ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    @Override
    public void onRemove(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only for a real block change, not a state change such as a new FACING, and only
        // when a display exists. It runs before `super.onRemove`, which discards the block entity
        // whose ids are read here.
        if (!oldState.is(newState.getBlock())
                && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof MiniatureProjectorBlockEntity projector
                && projector.displayId() != null) {
            SnapshotService.removeDisplay(serverLevel.getServer(), projector.displayId(), projector.realmId());
        }
        super.onRemove(oldState, level, pos, newState, movedByPiston);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as INVISIBLE by default, so MODEL is needed for the block's own
        // model to be drawn.
        return RenderShape.MODEL;
    }
}
