/*
 * A two-high door whose lower half holds a block entity with a realm binding. Sneak-use on the
 * server passes the door to the draft service instead of toggling it. While the door is open and
 * its binding is bound and READY, it emits portal particles. On placement it takes the binding
 * from the item or makes a fresh one, then checks the dimension against the binding's role and,
 * inside pocket space, the realm's build bounds. A door that fails the check, or that the door
 * registry rejects, is quarantined. Breaking it marks the door id packed or missing in that
 * registry.
 */
package com.cyvitro.pocketrealms.door.block;

import com.cyvitro.pocketrealms.creation.RealmDraftService;
import com.cyvitro.pocketrealms.door.RealmDoorState;
import com.cyvitro.pocketrealms.door.binding.RealmDoorBinding;
import com.cyvitro.pocketrealms.door.binding.RealmDoorSavedData;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.door.item.RealmDoorItem;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public final class RealmDoorBlock extends DoorBlock implements EntityBlock {
    public RealmDoorBlock(BlockBehaviour.Properties properties) {
        // The oak block set supplies the door's sounds and lets it be opened by hand, which is
        // what a normal non-sneaking use relies on.
        super(BlockSetType.OAK, properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        // Only the lower half gets a block entity, so code holding the upper half goes through
        // RealmDoorBlockEntity.resolve to reach it.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new RealmDoorBlockEntity(position, state) : null;
    }

    @Override
    protected InteractionResult useWithoutItem(
        BlockState state,
        Level level,
        BlockPos position,
        Player player,
        BlockHitResult hit
    ) {
        // Only a sneaking use is intercepted; any other use falls through to the vanilla toggle at
        // the end.
        if (player.isShiftKeyDown()) {
            if (level.isClientSide()) {
                // The client reports success at once so the hand swings, and the server makes the
                // real decision.
                return InteractionResult.SUCCESS;
            }
            if (player instanceof ServerPlayer serverPlayer) {
                // The result is CONSUME only if the block entity is found and open returns true,
                // otherwise FAIL, and in both cases the door is not toggled. The lower-half
                // position is always passed, whichever half was clicked.
                return RealmDoorBlockEntity.resolve(level, position, state)
                    .filter(door -> RealmDraftService.get(serverPlayer.server).open(
                        serverPlayer,
                        state.getValue(HALF) == DoubleBlockHalf.UPPER ? position.below() : position,
                        door
                    ))
                    .map(ignored -> InteractionResult.CONSUME)
                    .orElse(InteractionResult.FAIL);
            }
        }
        return super.useWithoutItem(state, level, position, player, hit);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos position, RandomSource random) {
        // Only the lower half emits, so particles are not doubled, and only while the door is open
        // and the portal is active.
        if (state.getValue(HALF) != DoubleBlockHalf.LOWER
            || !state.getValue(OPEN)
            || !RealmDoorBlockEntity.resolve(level, position, state)
                .map(RealmDoorBlockEntity::isPortalActive)
                .orElse(false)) {
            return;
        }

        Direction facing = state.getValue(FACING);
        Direction lateral = facing.getClockWise();
        // across falls in [-0.39, 0.39) along the axis at right angles to facing, spreading
        // particles over the door's width. Facing adds a 0.02 offset. For facing north, lateral is
        // east, so x = X + 0.5 + across and z = Z + 0.5 - 0.02.
        double across = (random.nextDouble() - 0.5D) * 0.78D;
        double x = position.getX() + 0.5D + (lateral.getStepX() * across) + (facing.getStepX() * 0.02D);
        // Heights run from 0.08 to 1.92 above the lower block, covering both halves.
        double y = position.getY() + 0.08D + (random.nextDouble() * 1.84D);
        double z = position.getZ() + 0.5D + (lateral.getStepZ() * across) + (facing.getStepZ() * 0.02D);
        double drift = (random.nextDouble() - 0.5D) * 0.018D;
        level.addParticle(
            random.nextBoolean() ? ParticleTypes.PORTAL : ParticleTypes.REVERSE_PORTAL,
            x,
            y,
            z,
            facing.getStepX() * drift,
            0.004D + (random.nextDouble() * 0.008D),
            facing.getStepZ() * drift
        );
        // One tick in five, on average, adds a witch particle at the same spot.
        if (random.nextInt(5) == 0) {
            level.addParticle(ParticleTypes.WITCH, x, y, z, 0.0D, 0.008D, 0.0D);
        }
    }

    @Override
    public void setPlacedBy(
        Level level,
        BlockPos position,
        BlockState state,
        @Nullable LivingEntity placer,
        ItemStack stack
    ) {
        // The vanilla door placement runs first and sets the upper half. position is the lower
        // half, where the block entity lives.
        super.setPlacedBy(level, position, state, placer, stack);
        if (!(level.getBlockEntity(position) instanceof RealmDoorBlockEntity door)) {
            return;
        }
        // A binding carried on the item is reused whole, door id included. Without one, initialize
        // makes an unbound binding with a random id, owned by the placer or by no one.
        RealmDoorBinding portable = RealmDoorItem.readBinding(stack).orElse(null);
        door.initialize(placer == null ? null : placer.getUUID(), portable);
        // Validation and registration happen only on the server.
        if (level instanceof ServerLevel serverLevel) {
            RealmDoorBinding binding = door.binding();
            if (binding.isBound()) {
                boolean inPocket = serverLevel.dimension().equals(PocketRealmDimensions.POCKET_SPACE);
                // The role must need pocket space exactly when the door is placed in the pocket
                // dimension. A pocket-only role placed in the overworld fails here.
                boolean validPlacement = binding.role().requiresPocketSpace() == inPocket;
                // In pocket space the position must also lie inside the bound realm's build
                // bounds. An unknown realm id fails, and a null realm id skips this check.
                if (inPocket && binding.realmId() != null) {
                    validPlacement &= PocketRealmSavedData.get(serverLevel.getServer())
                        .getRealm(binding.realmId())
                        .map(realm -> realm.buildBounds().contains(
                            position.getX(),
                            position.getY(),
                            position.getZ()
                        ))
                        .orElse(false);
                }
                // A misplaced door keeps its id, realm, owner, role, settings and revision but is
                // set to QUARANTINED, and it returns before registration.
                if (!validPlacement) {
                    door.setBinding(new RealmDoorBinding(
                        binding.doorId(), binding.realmId(), binding.ownerId(), RealmDoorState.QUARANTINED,
                        binding.role(), binding.settings(), binding.bindingRevision()
                    ));
                    return;
                }
            }
            // Unbound doors skip validation and are registered directly.
            boolean accepted = RealmDoorSavedData.get(serverLevel.getServer()).registerPlaced(
                serverLevel,
                position,
                state.getValue(FACING),
                door.binding()
            );
            if (!accepted) {
                // The binding is read again so the quarantined copy is built from what the block
                // entity holds now.
                binding = door.binding();
                door.setBinding(new RealmDoorBinding(
                    binding.doorId(), binding.realmId(), binding.ownerId(), RealmDoorState.QUARANTINED,
                    binding.role(), binding.settings(), binding.bindingRevision()
                ));
            }
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos position, BlockState state, Player player) {
        // Creative-mode breaks are not marked packed. resolve lets a break on the upper half find
        // the lower block entity.
        if (!level.isClientSide() && !player.isCreative()) {
            RealmDoorBlockEntity.resolve(level, position, state).ifPresent(door -> RealmDoorSavedData.get(
                level.getServer()
            ).markPacked(door.binding().doorId(), level.getGameTime()));
        }
        return super.playerWillDestroy(level, position, state, player);
    }

    @Override
    public void onRemove(
        BlockState state,
        Level level,
        BlockPos position,
        BlockState newState,
        boolean moving
    ) {
        // Swapping a state of the same block, such as opening or closing, is ignored. Only the
        // lower half reports, so a removed door is marked missing once, whatever removed it.
        if (!level.isClientSide()
            && state.getBlock() != newState.getBlock()
            && state.getValue(HALF) == DoubleBlockHalf.LOWER
            && level.getBlockEntity(position) instanceof RealmDoorBlockEntity door) {
            RealmDoorSavedData.get(level.getServer()).markMissing(
                door.binding().doorId(),
                level.getGameTime()
            );
        }
        super.onRemove(state, level, position, newState, moving);
    }

    @Override
    public void playerDestroy(
        Level level,
        Player player,
        BlockPos position,
        BlockState state,
        @Nullable BlockEntity blockEntity,
        ItemStack tool
    ) {
        // The captured block entity exists only when the lower half was the one broken. Breaking
        // the upper half passes no RealmDoorBlockEntity here.
        if (!level.isClientSide() && blockEntity instanceof RealmDoorBlockEntity door) {
            RealmDoorSavedData.get(level.getServer()).markPacked(door.binding().doorId(), level.getGameTime());
        }
        super.playerDestroy(level, player, position, state, blockEntity, tool);
    }
}
