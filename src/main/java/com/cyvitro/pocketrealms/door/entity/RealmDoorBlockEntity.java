/*
 * Stores the door's binding on the lower half's block entity. It saves the binding into the
 * block's NBT and syncs it to clients whenever initialize or setBinding replaces it. A block
 * entity loaded without a valid binding gets an unbound one with a random id the first time
 * binding() is called.
 */
package com.cyvitro.pocketrealms.door.entity;

import com.cyvitro.pocketrealms.door.RealmDoorState;
import com.cyvitro.pocketrealms.door.binding.RealmDoorBinding;
import com.cyvitro.pocketrealms.registry.ModBlockEntities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

public final class RealmDoorBlockEntity extends BlockEntity {
    private RealmDoorBinding binding;

    public RealmDoorBlockEntity(BlockPos position, BlockState state) {
        super(ModBlockEntities.REALM_DOOR.get(), position, state);
    }

    public RealmDoorBinding binding() {
        // The binding is made lazily without setChanged or a sync, so the generated id is saved
        // only with a later save.
        if (binding == null) {
            binding = RealmDoorBinding.unbound(UUID.randomUUID(), null);
        }
        return binding;
    }

    public boolean isPortalActive() {
        // Reads the field directly so a check never creates a binding. A null binding counts as
        // inactive, which matters on the client before sync.
        RealmDoorBinding current = binding;
        return current != null
            && current.isBound()
            && current.state() == RealmDoorState.READY;
    }

    public void initialize(UUID ownerId, RealmDoorBinding itemBinding) {
        binding = itemBinding != null ? itemBinding : RealmDoorBinding.unbound(UUID.randomUUID(), ownerId);
        setChangedAndSync();
    }

    public void setBinding(RealmDoorBinding binding) {
        this.binding = binding;
        setChangedAndSync();
    }

    public static Optional<RealmDoorBlockEntity> resolve(Level level, BlockPos position, BlockState state) {
        // Upper halves map to the block below. States without HALF are used as they are.
        BlockPos lower = state.hasProperty(DoorBlock.HALF)
            && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? position.below() : position;
        return level.getBlockEntity(lower) instanceof RealmDoorBlockEntity door ? Optional.of(door) : Optional.empty();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (binding != null) {
            // The binding's keys are merged at the top level of the tag, the same layout that load
            // and RealmDoorItem.readBinding read back.
            tag.merge(binding.save());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing or unreadable binding becomes null, and binding() then replaces it.
        binding = RealmDoorBinding.load(tag).orElse(null);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full tag, so isPortalActive can see the binding for particles.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // The box spans from this block through the upper half, plus a 0.25 margin.
        return new AABB(worldPosition).expandTowards(0.0D, 1.0D, 0.0D).inflate(0.25D);
    }

    private void setChangedAndSync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Sending the same old and new state only asks for a block update, which sends the
            // data packet from getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }
}
