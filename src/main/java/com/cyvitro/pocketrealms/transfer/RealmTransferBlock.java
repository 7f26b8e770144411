/*
 * Places and runs an item or fluid transfer endpoint. The kind given to each block instance
 * decides which endpoint entity it creates and which item bindings it accepts. Placement needs a
 * held item whose binding matches that kind, in the overworld or pocket space; after placement the
 * server checks the realm side before the endpoint receives the binding. Using the block reports
 * mode and pairing, and sneak-use also cycles the mode for permitted players. Removal unregisters
 * the endpoint.
 */
package com.cyvitro.pocketrealms.transfer;

import com.cyvitro.pocketrealms.permission.RealmAction;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** Endpoint block for realm item or fluid transfer. */
public final class RealmTransferBlock extends BaseEntityBlock {
    /**
     * A unit codec that always yields this same block instance.
     */
    private final MapCodec<RealmTransferBlock> codec = MapCodec.unit(this);
    private final TransferKind kind;

    public RealmTransferBlock(final BlockBehaviour.Properties properties, final TransferKind kind) {
        super(properties);
        this.kind = kind;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(final BlockPos position, final BlockState state) {
        // Any kind other than ITEM gets a fluid endpoint.
        return kind == TransferKind.ITEM
                ? RealmTransferBlockEntity.item(position, state)
                : RealmTransferBlockEntity.fluid(position, state);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        if (RealmTransferBlockItem.readBinding(context.getItemInHand())
                .filter(binding -> binding.kind() == kind).isEmpty()) {
            // Returning null cancels placement: the held item has no readable binding, or its
            // binding is for the other kind.
            return null;
        }
        final Level level = context.getLevel();
        // Endpoints can only be placed in the overworld or the pocket space.
        if (!level.dimension().equals(Level.OVERWORLD)
                && !level.dimension().equals(PocketRealmDimensions.POCKET_SPACE)) {
            return null;
        }
        return defaultBlockState();
    }

    @Override
    public void setPlacedBy(
            final Level level, final BlockPos position, final BlockState state,
            @Nullable final LivingEntity placer, final ItemStack stack
    ) {
        // The vanilla placement handling runs first; the endpoint is then set up from the same
        // stack.
        super.setPlacedBy(level, position, state, placer, stack);
        final RealmTransferBinding binding = RealmTransferBlockItem.readBinding(stack).orElse(null);
        if (binding == null || binding.kind() != kind || !(level.getBlockEntity(position)
                instanceof RealmTransferBlockEntity endpoint)) {
            return;
        }
        // On the server a failed realm check leaves the block placed but its endpoint without a
        // binding; on the client the check is skipped and the endpoint is initialized directly.
        if (!level.isClientSide && !validRealmSide(level, position, binding)) {
            if (placer instanceof Player player) {
                player.displayClientMessage(
                        Component.translatable("message.pocketrealms.transfer.wrong_realm"),
                        true
                );
            }
            return;
        }
        endpoint.initialize(binding);
        // If initialization did not leave the endpoint registered, the server tells the placer the
        // side is occupied; the block stays.
        if (!level.isClientSide && !endpoint.registered() && placer instanceof Player player) {
            player.displayClientMessage(
                    Component.translatable("message.pocketrealms.transfer.side_occupied"),
                    true
            );
        }
    }

    /**
     * The overworld side always passes. In pocket space the realm found at the block's column must
     * be the binding's realm; a column in another realm, or in no realm, fails. Any other
     * dimension, and the client, fail.
     */
    private static boolean validRealmSide(
            final Level level, final BlockPos position, final RealmTransferBinding binding
    ) {
        // Realm ownership can only be checked on the server.
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (level.dimension().equals(Level.OVERWORLD)) {
            return true;
        }
        if (!level.dimension().equals(PocketRealmDimensions.POCKET_SPACE)) {
            return false;
        }
        return PocketRealmSavedData.get(serverLevel.getServer())
                .getRealmAt(position.getX(), position.getZ())
                .map(realm -> realm.realmId().equals(binding.realmId()))
                .orElse(false);
    }

    @Override
    protected InteractionResult useWithoutItem(
            final BlockState state, final Level level, final BlockPos position,
            final Player player, final BlockHitResult hit
    ) {
        // Blocks without a transfer endpoint leave the interaction to other handlers.
        if (!(level.getBlockEntity(position) instanceof RealmTransferBlockEntity endpoint)) {
            return InteractionResult.PASS;
        }
        // The client reports success without doing anything; only the server changes mode and
        // sends the status.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // Sneaking cycles the mode for players allowed to manage transfers.
        if (player.isShiftKeyDown()) {
            // An endpoint with no binding has no realm to check permissions against, so cycling
            // fails.
            if (!(player instanceof ServerPlayer serverPlayer)
                    || endpoint.binding() == null) {
                return InteractionResult.FAIL;
            }
            final PocketRealmRecord realm = PocketRealmSavedData.get(serverPlayer.getServer())
                    .getRealm(endpoint.binding().realmId()).orElse(null);
            // A realm that can no longer be found denies the change, the same as missing
            // permission; operator level 2 is passed into the realm's check.
            final boolean allowed = realm != null && realm.permissions().allows(
                    serverPlayer.getUUID(), RealmAction.MANAGE_TRANSFERS, null,
                    serverPlayer.hasPermissions(2), false, false, false
            );
            if (!allowed) {
                player.displayClientMessage(
                        Component.translatable("message.pocketrealms.management.denied"), true
                );
                return InteractionResult.FAIL;
            }
            // The mode is cycled before the status message, so the report shows the new mode.
            endpoint.cycleMode();
        }
        // Report the current mode and whether the endpoint is paired.
        player.displayClientMessage(
                Component.translatable(
                        "message.pocketrealms.transfer.status",
                        Component.translatable("mode.pocketrealms.transfer."
                                + endpoint.mode().name().toLowerCase()),
                        Component.translatable(endpoint.paired()
                                ? "message.pocketrealms.transfer.connected"
                                : "message.pocketrealms.transfer.inactive")
                ),
                true
        );
        return InteractionResult.CONSUME;
    }

    @Override
    public void onRemove(
            final BlockState oldState, final Level level, final BlockPos position,
            final BlockState newState, final boolean moving
    ) {
        // Unregistering happens only when the block itself is replaced, not on a state change of
        // the same block, and before super removes the block entity.
        if (!oldState.is(newState.getBlock())
                && level.getBlockEntity(position) instanceof RealmTransferBlockEntity endpoint) {
            endpoint.unregisterEndpoint();
        }
        super.onRemove(oldState, level, position, newState, moving);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        // BaseEntityBlock renders as invisible by default, so the model shape is requested
        // explicitly.
        return RenderShape.MODEL;
    }
}
