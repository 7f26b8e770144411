/*
 * Holds the realm id and owner id of a placed realm core, and saves them to NBT under RealmId and
 * OwnerId. initialize sets both once, and transferOwnership later swaps only the owner. Each
 * change marks the entity dirty and, on the server, sends a block update. The update tag and
 * packet carry the same fields, so clients learn which realm a core belongs to.
 */
package com.cyvitro.pocketrealms.realm.core;

import com.cyvitro.pocketrealms.registry.ModBlockEntities;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class RealmCoreBlockEntity extends BlockEntity {
    private UUID realmId;
    private UUID ownerId;

    public RealmCoreBlockEntity(BlockPos position, BlockState state) {
        super(ModBlockEntities.REALM_CORE.get(), position, state);
    }

    /**
     * Calling this again with the same pair is allowed and only re-sends the update. A different
     * pair throws once a realm is set, so a core cannot be moved to another realm.
     */
    public void initialize(UUID realmId, UUID ownerId) {
        if (realmId == null || ownerId == null) {
            throw new IllegalArgumentException("Realm Core identity is required");
        }
        if (this.realmId != null && (!this.realmId.equals(realmId) || !this.ownerId.equals(ownerId))) {
            throw new IllegalStateException("Realm Core is already assigned to another realm");
        }
        this.realmId = realmId;
        this.ownerId = ownerId;
        setChanged();
        // sendBlockUpdated makes the server send getUpdatePacket to watching clients, so their
        // copy picks up the new ids.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public void transferOwnership(UUID expectedRealmId, UUID newOwnerId) {
        // The realm id given must match the stored one. For example, a null expected id passes
        // only if this core was never initialized.
        if (!Objects.equals(realmId, expectedRealmId) || newOwnerId == null) {
            throw new IllegalArgumentException("Realm Core transfer identity is invalid");
        }
        ownerId = newOwnerId;
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public UUID realmId() {
        return realmId;
    }

    public UUID ownerId() {
        return ownerId;
    }

    /**
     * Both expected values must be non-null, because equals is called on them.
     */
    public boolean matches(UUID expectedRealm, UUID expectedOwner) {
        return expectedRealm.equals(realmId) && expectedOwner.equals(ownerId);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (realmId != null) {
            tag.putUUID("RealmId", realmId);
        }
        if (ownerId != null) {
            tag.putUUID("OwnerId", ownerId);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing tag clears the field rather than keeping an old value.
        realmId = tag.hasUUID("RealmId") ? tag.getUUID("RealmId") : null;
        ownerId = tag.hasUUID("OwnerId") ? tag.getUUID("OwnerId") : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // saveWithoutMetadata goes through saveAdditional, so clients receive exactly the two ids
        // that are saved.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
