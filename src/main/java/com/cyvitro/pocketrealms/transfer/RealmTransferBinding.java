/*
 * Holds the identity a transfer endpoint stores: link, realm, owner and kind, all required. save
 * writes them to NBT and load reads them back, giving empty instead of throwing on anything
 * missing or invalid.
 */
package com.cyvitro.pocketrealms.transfer;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Shared identity stored by each endpoint. */
public record RealmTransferBinding(
        UUID linkId, UUID realmId, UUID ownerId, TransferKind kind
) {
    public RealmTransferBinding {
        // Every component is checked, so no binding exists with a null identity.
        if (linkId == null || realmId == null || ownerId == null || kind == null) {
            throw new IllegalArgumentException("Transfer binding identity is required");
        }
    }

    public CompoundTag save() {
        final CompoundTag tag = new CompoundTag();
        tag.putUUID("LinkId", linkId);
        tag.putUUID("RealmId", realmId);
        tag.putUUID("OwnerId", ownerId);
        tag.putString("Kind", kind.name());
        return tag;
    }

    /**
     * An unknown Kind name makes valueOf throw IllegalArgumentException, which is caught together
     * with the constructor's own rejection and turned into empty.
     */
    public static Optional<RealmTransferBinding> load(final CompoundTag tag) {
        if (tag == null || !tag.hasUUID("LinkId") || !tag.hasUUID("RealmId")
                || !tag.hasUUID("OwnerId")) {
            return Optional.empty();
        }
        try {
            return Optional.of(new RealmTransferBinding(
                    tag.getUUID("LinkId"), tag.getUUID("RealmId"), tag.getUUID("OwnerId"),
                    TransferKind.valueOf(tag.getString("Kind"))
            ));
        } catch (final IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
