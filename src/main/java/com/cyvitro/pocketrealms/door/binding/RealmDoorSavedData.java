/*
 * Server-wide door registry kept as saved data in the overworld, mapping each door ID to one
 * RealmDoorRecord. Placement, attunement, packing, loss, revocation and ownership transfer each
 * replace a door's record with a new immutable copy and mark the data dirty so it gets written
 * out. Revoked records stay in the map and block later placement, attunement and state updates. A
 * door ID found at two places is quarantined. Public instance methods are synchronized on this
 * object.
 */
package com.cyvitro.pocketrealms.door.binding;

import com.cyvitro.pocketrealms.door.RealmDoorRegistryState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class RealmDoorSavedData extends SavedData {
    private static final String DATA_NAME = "pocketrealms_doors";
    private static final int SCHEMA_VERSION = 2;

    private final Map<UUID, RealmDoorRecord> doors = new HashMap<>();

    /**
     * Returns the shared instance from the overworld's data storage under DATA_NAME, creating an
     * empty one or loading it from disk the first time.
     */
    public static RealmDoorSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RealmDoorSavedData::new, RealmDoorSavedData::load, null),
                DATA_NAME
        );
    }

    /**
     * Records a door as placed at the given dimension and lower position, and returns whether the
     * placement was accepted.
     */
    public synchronized boolean registerPlaced(
            ServerLevel level,
            BlockPos lowerPosition,
            Direction facing,
            RealmDoorBinding binding
    ) {
        RealmDoorRecord previous = doors.get(binding.doorId());
        // Rejects a revoked door. For a door already bound to the same realm, it also rejects an
        // older revision or a different owner; && binds tighter than ||, so REVOKED alone is
        // enough. Example: stored realm R, revision 3, owner A. A binding for R at revision 2 is
        // refused, R at revision 3 with owner B is refused, and R at revision 4 with owner A
        // passes on.
        if (previous != null
                && (previous.registryState() == RealmDoorRegistryState.REVOKED
                || previous.realmId() != null
                && Objects.equals(previous.realmId(), binding.realmId())
                && (binding.bindingRevision() < previous.bindingRevision()
                || !Objects.equals(previous.ownerId(), binding.ownerId())))) {
            return false;
        }
        // At this check, a PLACED record in a different dimension or position counts as a
        // duplicate. A PLACED record at the same spot, or a PACKED, MISSING or QUARANTINED one,
        // falls through and is overwritten below.
        if (previous != null
                && previous.registryState() == RealmDoorRegistryState.PLACED
                && (!Objects.equals(previous.dimension(), level.dimension())
                || !Objects.equals(previous.lowerPosition(), lowerPosition))) {
            // The same door ID is already placed somewhere else: quarantine it.
            doors.put(binding.doorId(), previous.withState(RealmDoorRegistryState.QUARANTINED, level.getGameTime()));
            setDirty();
            return false;
        }
        doors.put(binding.doorId(), new RealmDoorRecord(
                binding.doorId(),
                binding.realmId(),
                binding.ownerId(),
                binding.role(),
                RealmDoorRegistryState.PLACED,
                level.dimension(),
                lowerPosition.immutable(),
                facing,
                binding.bindingRevision(),
                level.getGameTime()
        ));
        setDirty();
        return true;
    }

    /**
     * Adds a PACKED record with no location for a newly attuned door. Any existing record for the
     * ID, in any state, makes it return false without change.
     */
    public synchronized boolean registerAttuned(RealmDoorBinding binding, long gameTime) {
        if (doors.containsKey(binding.doorId())) return false;
        doors.put(binding.doorId(), new RealmDoorRecord(
                binding.doorId(),
                binding.realmId(),
                binding.ownerId(),
                binding.role(),
                RealmDoorRegistryState.PACKED,
                null,
                null,
                null,
                binding.bindingRevision(),
                gameTime
        ));
        setDirty();
        return true;
    }

    public synchronized void markPacked(UUID doorId, long gameTime) {
        updateState(doorId, RealmDoorRegistryState.PACKED, gameTime);
    }

    /**
     * Only a door that is currently PLACED can become MISSING; other states are left alone.
     */
    public synchronized void markMissing(UUID doorId, long gameTime) {
        RealmDoorRecord record = doors.get(doorId);
        if (record != null && record.registryState() == RealmDoorRegistryState.PLACED) {
            updateState(doorId, RealmDoorRegistryState.MISSING, gameTime);
        }
    }

    /**
     * Returns false for an unknown or already revoked door, so revoking twice changes nothing.
     */
    public synchronized boolean revoke(UUID doorId, long gameTime) {
        RealmDoorRecord record = doors.get(doorId);
        if (record == null || record.registryState() == RealmDoorRegistryState.REVOKED) {
            return false;
        }

        doors.put(doorId, record.withState(RealmDoorRegistryState.REVOKED, gameTime));
        setDirty();
        return true;
    }

    public synchronized void transferRealmOwnership(
            UUID realmId,
            UUID newOwnerId,
            long gameTime
    ) {
        // Every record bound to the realm gets the new owner and the revision plus one, whatever
        // its registry state. The data is marked dirty even if no record matched.
        doors.replaceAll((ignored, record) -> {
            if (!Objects.equals(realmId, record.realmId())) return record;
            // Bumping the revision makes older copies of the binding stale.
            return record.withOwner(newOwnerId, record.bindingRevision() + 1L, gameTime);
        });
        setDirty();
    }

    /**
     * Returns the realm's doors sorted by door ID, as an unmodifiable list.
     */
    public synchronized List<RealmDoorRecord> doorsForRealm(UUID realmId) {
        return doors.values().stream()
                .filter(record -> Objects.equals(realmId, record.realmId()))
                .sorted((left, right) -> left.doorId().compareTo(right.doorId()))
                .toList();
    }

    public synchronized Optional<RealmDoorRecord> getDoor(UUID doorId) {
        return Optional.ofNullable(doors.get(doorId));
    }

    public synchronized List<RealmDoorRecord> doors() {
        return List.copyOf(doors.values());
    }

    /**
     * Private helper called only from synchronized methods. It ignores an unknown ID and treats
     * REVOKED as final, so markPacked applies from every other state.
     */
    private void updateState(UUID doorId, RealmDoorRegistryState state, long gameTime) {
        RealmDoorRecord record = doors.get(doorId);
        if (record == null || record.registryState() == RealmDoorRegistryState.REVOKED) {
            return;
        }

        doors.put(doorId, record.withState(state, gameTime));
        setDirty();
    }

    public synchronized CompoundTag save(CompoundTag tag) {
        return save(tag, null);
    }

    @Override
    public synchronized CompoundTag save(
            CompoundTag tag,
            HolderLookup.Provider registries
    ) {
        // Sorting by door ID keeps the written list in a stable order from one save to the next.
        tag.putInt("SchemaVersion", SCHEMA_VERSION);

        ListTag records = new ListTag();
        doors.values().stream()
                .sorted((left, right) -> left.doorId().compareTo(right.doorId()))
                .map(RealmDoorRecord::save)
                .forEach(records::add);
        tag.put("Doors", records);
        return tag;
    }

    public static RealmDoorSavedData load(CompoundTag tag) {
        return load(tag, null);
    }

    public static RealmDoorSavedData load(
            CompoundTag tag,
            HolderLookup.Provider registries
    ) {
        // Schemas 1 and 2 are accepted; a tag without SchemaVersion reads 0 and throws.
        int schema = tag.getInt("SchemaVersion");
        if (schema < 1 || schema > SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported door registry schema version");
        }

        RealmDoorSavedData data = new RealmDoorSavedData();
        ListTag records = tag.getList("Doors", Tag.TAG_COMPOUND);
        for (int index = 0; index < records.size(); index++) {
            RealmDoorRecord record = RealmDoorRecord.load(
                    records.getCompound(index),
                    schema
            );
            // When two entries share a door ID, the first one read is kept but quarantined, with
            // the later of the two last-seen times. The second entry's other fields are dropped.
            RealmDoorRecord duplicate = data.doors.putIfAbsent(record.doorId(), record);
            if (duplicate != null) {
                data.doors.put(record.doorId(), duplicate.withState(
                        RealmDoorRegistryState.QUARANTINED,
                        Math.max(duplicate.lastSeenGameTime(), record.lastSeenGameTime())
                ));
            }
        }
        return data;
    }
}
