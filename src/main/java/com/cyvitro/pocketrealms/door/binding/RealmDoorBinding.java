/*
 * Immutable binding of one door to an optional realm and owner, with its state, role, settings and
 * a revision number, plus a versioned NBT form. The revision lets the door registry tell stale
 * copies from current ones. Load returns empty instead of throwing when a tag cannot be read back.
 */
package com.cyvitro.pocketrealms.door.binding;

import com.cyvitro.pocketrealms.door.RealmDoorRole;
import com.cyvitro.pocketrealms.door.RealmDoorSettings;
import com.cyvitro.pocketrealms.door.RealmDoorState;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record RealmDoorBinding(
        UUID doorId,
        UUID realmId,
        UUID ownerId,
        RealmDoorState state,
        RealmDoorRole role,
        RealmDoorSettings settings,
        long bindingRevision
) {
    public static final int SCHEMA_VERSION = 1;

    /**
     * Only the door ID, state, role and settings are required. Realm and owner may be null, which
     * is how an unbound door is represented.
     */
    public RealmDoorBinding {
        if (doorId == null) {
            throw new IllegalArgumentException("Door ID is required");
        }
        if (state == null || role == null || settings == null) {
            throw new IllegalArgumentException("Door binding state must be complete");
        }
        if (bindingRevision < 0L) {
            throw new IllegalArgumentException("Binding revision cannot be negative");
        }
    }

    /**
     * An unbound binding has no realm, the default settings, the primary entrance role and
     * revision zero.
     */
    public static RealmDoorBinding unbound(UUID doorId, UUID ownerId) {
        return new RealmDoorBinding(
                doorId,
                null,
                ownerId,
                RealmDoorState.UNBOUND,
                RealmDoorRole.PRIMARY_ENTRANCE,
                RealmDoorSettings.DEFAULT,
                0L
        );
    }

    public boolean isBound() {
        return realmId != null;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("DoorSchema", SCHEMA_VERSION);
        tag.putUUID("DoorId", doorId);
        if (realmId != null) {
            tag.putUUID("RealmId", realmId);
        }
        if (ownerId != null) {
            tag.putUUID("OwnerId", ownerId);
        }
        tag.putString("DoorState", state.name());
        tag.putString("DoorRole", role.name());
        tag.put("DoorSettings", settings.save());
        tag.putLong("BindingRevision", bindingRevision);
        return tag;
    }

    /**
     * Rejects tags without a door ID or with another schema; a tag lacking DoorSchema reads 0 and
     * is rejected too. An unknown or missing state or role name makes valueOf throw
     * IllegalArgumentException, and so does a negative revision in the constructor. Both cases end
     * as an empty result.
     */
    public static Optional<RealmDoorBinding> load(CompoundTag tag) {
        if (!tag.hasUUID("DoorId")) {
            return Optional.empty();
        }
        int schema = tag.getInt("DoorSchema");
        if (schema != SCHEMA_VERSION) {
            return Optional.empty();
        }

        try {
            return Optional.of(new RealmDoorBinding(
                    tag.getUUID("DoorId"),
                    tag.hasUUID("RealmId") ? tag.getUUID("RealmId") : null,
                    tag.hasUUID("OwnerId") ? tag.getUUID("OwnerId") : null,
                    RealmDoorState.valueOf(tag.getString("DoorState")),
                    RealmDoorRole.valueOf(tag.getString("DoorRole")),
                    RealmDoorSettings.load(tag.getCompound("DoorSettings")),
                    tag.getLong("BindingRevision")
            ));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
