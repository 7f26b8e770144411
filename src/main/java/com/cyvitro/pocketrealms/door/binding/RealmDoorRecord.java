/*
 * Stored registry entry for one door: its realm and owner, role, registry state, where it was last
 * placed, its binding revision and the game time it was last seen. Records are immutable; the
 * with-methods return modified copies that RealmDoorSavedData puts back into its map. Save writes
 * optional fields only when they are present, and load reverses this, inferring a role for tags
 * written without one.
 */
package com.cyvitro.pocketrealms.door.binding;

import com.cyvitro.pocketrealms.door.RealmDoorRegistryState;
import com.cyvitro.pocketrealms.door.RealmDoorRole;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record RealmDoorRecord(
        UUID doorId,
        UUID realmId,
        UUID ownerId,
        RealmDoorRole role,
        RealmDoorRegistryState registryState,
        ResourceKey<Level> dimension,
        BlockPos lowerPosition,
        Direction facing,
        long bindingRevision,
        long lastSeenGameTime
) {
    /** Creates a record with the primary entrance role. */
    public RealmDoorRecord(
            UUID doorId,
            UUID realmId,
            UUID ownerId,
            RealmDoorRegistryState registryState,
            ResourceKey<Level> dimension,
            BlockPos lowerPosition,
            Direction facing,
            long bindingRevision,
            long lastSeenGameTime
    ) {
        this(
                doorId,
                realmId,
                ownerId,
                RealmDoorRole.PRIMARY_ENTRANCE,
                registryState,
                dimension,
                lowerPosition,
                facing,
                bindingRevision,
                lastSeenGameTime
        );
    }

    /**
     * Canonical constructor; it rejects a null door ID, role or registry state and a negative
     * revision. Dimension, position and facing may all be null, as for packed doors that are not
     * in the world.
     */
    public RealmDoorRecord(
            UUID doorId,
            UUID realmId,
            UUID ownerId,
            RealmDoorRole role,
            RealmDoorRegistryState registryState,
            ResourceKey<Level> dimension,
            BlockPos lowerPosition,
            Direction facing,
            long bindingRevision,
            long lastSeenGameTime
    ) {
        if (doorId == null
                || role == null
                || registryState == null
                || bindingRevision < 0L) {
            throw new IllegalArgumentException("Door record is incomplete");
        }
        this.doorId = doorId;
        this.realmId = realmId;
        this.ownerId = ownerId;
        this.role = role;
        this.registryState = registryState;
        this.dimension = dimension;
        this.lowerPosition = lowerPosition;
        this.facing = facing;
        this.bindingRevision = bindingRevision;
        this.lastSeenGameTime = lastSeenGameTime;
    }

    /**
     * Realm, owner, dimension, position and facing are written only when non-null, and the
     * position is packed into one long with BlockPos.asLong.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("DoorId", doorId);
        if (realmId != null) {
            tag.putUUID("RealmId", realmId);
        }
        if (ownerId != null) {
            tag.putUUID("OwnerId", ownerId);
        }
        tag.putString("Role", role.name());
        tag.putString("RegistryState", registryState.name());
        if (dimension != null) {
            tag.putString("Dimension", dimension.location().toString());
        }
        if (lowerPosition != null) {
            tag.putLong("Position", lowerPosition.asLong());
        }
        if (facing != null) {
            tag.putString("Facing", facing.getName());
        }
        tag.putLong("BindingRevision", bindingRevision);
        tag.putLong("LastSeen", lastSeenGameTime);
        return tag;
    }

    /**
     * Public entry that reads a tag as the current registry schema, 2.
     */
    public static RealmDoorRecord load(CompoundTag tag) {
        return load(tag, 2);
    }

    /**
     * An unparsable dimension string gives null from tryParse, so the record loads with no
     * dimension.
     */
    static RealmDoorRecord load(CompoundTag tag, int registrySchema) {
        ResourceLocation location = tag.contains("Dimension")
                ? ResourceLocation.tryParse(tag.getString("Dimension"))
                : null;
        ResourceKey<Level> dimension = location == null
                ? null
                : ResourceKey.create(Registries.DIMENSION, location);

        // Tags without a Role take one from the dimension. A door stored in the pocket space
        // dimension becomes INTERNAL_RETURN, and anything else, including no dimension, becomes
        // PRIMARY_ENTRANCE.
        RealmDoorRole role = tag.contains("Role")
                ? RealmDoorRole.valueOf(tag.getString("Role"))
                : location != null && location.equals(PocketRealmDimensions.POCKET_SPACE_ID)
                ? RealmDoorRole.INTERNAL_RETURN
                : RealmDoorRole.PRIMARY_ENTRANCE;

        // An unknown or missing registry state name makes valueOf throw, so this method fails
        // instead of returning a partial record. Missing revision and last-seen fields read as 0.
        return new RealmDoorRecord(
                tag.getUUID("DoorId"),
                tag.hasUUID("RealmId") ? tag.getUUID("RealmId") : null,
                tag.hasUUID("OwnerId") ? tag.getUUID("OwnerId") : null,
                role,
                RealmDoorRegistryState.valueOf(tag.getString("RegistryState")),
                dimension,
                tag.contains("Position") ? BlockPos.of(tag.getLong("Position")) : null,
                tag.contains("Facing") ? Direction.byName(tag.getString("Facing")) : null,
                tag.getLong("BindingRevision"),
                tag.getLong("LastSeen")
        );
    }

    /**
     * Copies the record with a new registry state and last-seen time, keeping the owner and
     * revision.
     */
    public RealmDoorRecord withState(
            RealmDoorRegistryState state,
            long gameTime
    ) {
        return new RealmDoorRecord(
                doorId,
                realmId,
                ownerId,
                role,
                state,
                dimension,
                lowerPosition,
                facing,
                bindingRevision,
                gameTime
        );
    }

    /**
     * Copies the record with a new owner, revision and last-seen time, keeping the registry state,
     * role and location.
     */
    public RealmDoorRecord withOwner(
            UUID newOwnerId,
            long revision,
            long gameTime
    ) {
        return new RealmDoorRecord(
                doorId,
                realmId,
                newOwnerId,
                role,
                registryState,
                dimension,
                lowerPosition,
                facing,
                revision,
                gameTime
        );
    }
}
