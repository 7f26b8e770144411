/*
 * Keeps every realm creation transaction in overworld saved data, indexed by realm id and by
 * exterior door id, with at most one transaction per door. All access goes through synchronized
 * methods on this object. Transactions are mutable and change without notifying this registry, so
 * callers must call changed() after mutating one for it to be written on the next save. save and
 * load serialise the list through each transaction's own tag format and rebuild both indexes,
 * rejecting duplicates.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Durable registry of generation transactions. */
public final class RealmGenerationSavedData extends SavedData {
    private static final String DATA_NAME = "pocketrealms_generation_jobs";
    private static final int SCHEMA_VERSION = 1;

    private final Map<UUID, RealmCreationTransaction> transactions = new HashMap<>();
    /**
     * Reverse index that makes create idempotent per door and backs getByDoor; create and load
     * keep it in step with transactions.
     */
    private final Map<UUID, UUID> realmByDoor = new HashMap<>();

    public static RealmGenerationSavedData get(MinecraftServer server) {
        // Creates an empty registry or loads the stored one under DATA_NAME; no data fixer type is
        // given.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        RealmGenerationSavedData::new,
                        RealmGenerationSavedData::load,
                        null),
                DATA_NAME);
    }

    public synchronized RealmCreationTransaction create(
            UUID ownerId,
            UUID doorId,
            RealmDraftConfiguration config,
            RealmGenerationMode mode,
            long gameTime) {
        UUID existingRealm = realmByDoor.get(doorId);
        // A door that is already linked returns its existing transaction, even a finished or
        // failed one, and the new owner, configuration and mode are ignored.
        if (existingRealm != null) return transactions.get(existingRealm);
        RealmCreationTransaction transaction = new RealmCreationTransaction(
                UUID.randomUUID(), ownerId, doorId, config, mode, gameTime);
        transactions.put(transaction.realmId(), transaction);
        realmByDoor.put(doorId, transaction.realmId());
        setDirty();
        return transaction;
    }

    public synchronized Optional<RealmCreationTransaction> get(UUID realmId) {
        return Optional.ofNullable(transactions.get(realmId));
    }

    public synchronized Optional<RealmCreationTransaction> getByDoor(UUID doorId) {
        UUID realmId = realmByDoor.get(doorId);
        return realmId == null ? Optional.empty()
                : Optional.ofNullable(transactions.get(realmId));
    }

    /**
     * Returns non-terminal transactions, oldest creation time first, with realm id breaking ties
     * so the order is stable.
     */
    public synchronized List<RealmCreationTransaction> active() {
        return transactions.values().stream()
                .filter(transaction -> !transaction.terminal())
                .sorted(Comparator.comparing(RealmCreationTransaction::createdGameTime)
                        .thenComparing(RealmCreationTransaction::realmId))
                .toList();
    }

    public synchronized List<RealmCreationTransaction> transactions() {
        // The list is a snapshot, but the transactions in it are the live mutable objects.
        return List.copyOf(transactions.values());
    }

    public synchronized void changed() { setDirty(); }

    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("SchemaVersion", SCHEMA_VERSION);
        ListTag values = new ListTag();
        // Sorting by realm id makes the written order independent of HashMap iteration.
        transactions.values().stream()
                .sorted(Comparator.comparing(RealmCreationTransaction::realmId))
                .map(RealmCreationTransaction::save)
                .forEach(values::add);
        tag.put("Transactions", values);
        return tag;
    }

    public static RealmGenerationSavedData load(CompoundTag tag) {
        return load(tag, null);
    }

    public static RealmGenerationSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        // Accepts only the exact registry schema; each transaction still checks its own schema.
        if (tag.getInt("SchemaVersion") != SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported generation-job registry schema");
        }
        RealmGenerationSavedData data = new RealmGenerationSavedData();
        ListTag values = tag.getList("Transactions", Tag.TAG_COMPOUND);
        for (int i = 0; i < values.size(); i++) {
            RealmCreationTransaction transaction =
                    RealmCreationTransaction.load(values.getCompound(i));
            // Two transactions with the same realm id, or two sharing a door, abort the whole load
            // instead of one silently replacing the other.
            if (data.transactions.putIfAbsent(transaction.realmId(), transaction) != null) {
                throw new IllegalArgumentException("Duplicate realm transaction: " + transaction.realmId());
            }
            if (data.realmByDoor.putIfAbsent(transaction.exteriorDoorId(), transaction.realmId()) != null) {
                throw new IllegalArgumentException("Exterior door is assigned to multiple creation transactions");
            }
        }
        return data;
    }
}
