/*
 * Keeps the server-wide registry of pocket realms in the overworld's saved data, mapping each
 * realm id to its record and each grid cell to the realm that occupies it. Cells are handed out by
 * allocation index. reserve takes the lowest reclaimed index first and otherwise the next fresh
 * one. reclaimDeletedCell returns an index only after its realm has reached DELETED. Each mutator
 * looks the realm up, changes the record and calls setDirty so the game writes the data on its
 * next save; mutators and lookups are synchronized on this instance. save and load round-trip the
 * whole registry through NBT, and load quarantines records that collide on a cell.
 */
package com.cyvitro.pocketrealms.realm.data;

import com.cyvitro.pocketrealms.config.PocketRealmsServerConfig;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.realm.allocation.CellCoordinate;
import com.cyvitro.pocketrealms.realm.allocation.CellGrid;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalData;
import com.cyvitro.pocketrealms.realm.boundary.RealmBoundaryMode;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class PocketRealmSavedData extends SavedData {

    /**
     * Written as SchemaVersion. load rejects any other value, including the 0 that a tag without
     * the key reads as.
     */
    private static final int DATA_SCHEMA_VERSION = 1;
    private static final String DATA_NAME = "pocketrealms_realms";

    /**
     * Primary index. It holds every record, DELETED ones included, until their cell is reclaimed.
     */
    private final Map<UUID, PocketRealmRecord> realms = new HashMap<>();
    /**
     * Keyed by CellCoordinate.packed(). reserve and reclaimDeletedCell keep it in step with realms
     * so getRealmAt can go from a block position to a realm.
     */
    private final Map<Long, UUID> realmsByCell = new HashMap<>();
    /**
     * Indices freed by reclaimDeletedCell. A TreeSet lets reserve always refill the lowest free
     * index first.
     */
    private final TreeSet<Integer> reusableIndices = new TreeSet<>();
    private int cellSize;
    /**
     * One past the highest index ever handed out fresh. Nothing here decreases it, even when
     * realms are reclaimed.
     */
    private int nextAllocationIndex;

    /**
     * A fresh registry uses the configured cell size. A loaded registry keeps the size saved with
     * it, so changing the config does not move existing cells.
     */
    public PocketRealmSavedData() {
        this(PocketRealmsServerConfig.CELL_SIZE.get());
    }

    PocketRealmSavedData(int cellSize) {
        if (cellSize <= 0) {
            throw new IllegalArgumentException("Cell size must be positive");
        }

        this.cellSize = cellSize;
    }

    /**
     * Fetches or creates the single registry stored in the overworld's data storage under
     * DATA_NAME. It uses the no-arg constructor when nothing is saved and load otherwise.
     */
    public static PocketRealmSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(PocketRealmSavedData::new, PocketRealmSavedData::load, null),
                DATA_NAME
        );
    }

    /**
     * Reserves the next allocation, deriving the terrain seed from the realm id
     * so the result is repeatable.
     */
    public synchronized PocketRealmRecord reserve(
            UUID realmId,
            UUID ownerId,
            int width,
            int depth,
            int margin,
            int minY,
            int maxY,
            RealmDraftConfiguration configuration
    ) {
        // The seed is the xor of the UUID's two 64-bit halves, so the same realm id always yields
        // the same terrain seed.
        return reserve(realmId, ownerId, width, depth, margin,
                minY, maxY, realmId.getMostSignificantBits() ^ realmId.getLeastSignificantBits(),
                configuration);
    }

    /**
     * Reserves the next available cell, reusing only cells that were reclaimed from deleted realms.
     */
    public synchronized PocketRealmRecord reserve(
            UUID realmId,
            UUID ownerId,
            int width,
            int depth,
            int margin,
            int minY,
            int maxY,
            long terrainSeed,
            RealmDraftConfiguration configuration
    ) {
        if (realms.containsKey(realmId)) {
            throw new IllegalArgumentException("Realm UUID is already registered: " + realmId);
        }

        // Validates that the requested size fits in a cell before anything is allocated.
        CellGrid.centeredUsableBounds(
                new CellCoordinate(0, 0),
                cellSize,
                margin,
                width,
                depth,
                minY,
                maxY
        );

        // Example: with reclaimed indices {3, 7} and nextAllocationIndex 10, this picks 3 and
        // leaves {7}. With no reclaimed indices it picks 10 and advances the counter to 11.
        boolean reuse = !reusableIndices.isEmpty();
        int index = reuse ? reusableIndices.first() : nextAllocationIndex;
        CellCoordinate cell = CellGrid.coordinateForIndex(index);

        // Guards the invariant that a free index never resolves to a cell already present in
        // realmsByCell.
        if (realmsByCell.containsKey(cell.packed())) {
            throw new IllegalStateException("Allocation index resolved to an occupied cell: " + index);
        }

        RealmBounds allocationBounds = CellGrid.allocationBounds(
                cell, cellSize, minY, maxY
        );
        RealmBounds usableBounds = CellGrid.seededUsableBounds(
                cell,
                cellSize,
                margin,
                width,
                depth,
                minY,
                maxY,
                terrainSeed
        );

        PocketRealmRecord record = new PocketRealmRecord(
                realmId,
                ownerId,
                index,
                cell,
                allocationBounds,
                usableBounds,
                terrainSeed,
                configuration,
                RealmLifecycleState.RESERVED
        );

        // Index bookkeeping and map updates come only after every step that can throw, so a failed
        // reservation leaves the registry unchanged.
        if (reuse) {
            reusableIndices.remove(index);
        } else {
            nextAllocationIndex++;
        }

        realms.put(realmId, record);
        realmsByCell.put(cell.packed(), realmId);
        setDirty();
        return record;
    }


    /**
     * Completes final cleanup by returning a deleted cell to the reusable queue.
     */
    public synchronized boolean reclaimDeletedCell(UUID realmId) {
        // Unknown ids return false, so a second call for the same realm does nothing.
        PocketRealmRecord record = realms.get(realmId);
        if (record == null) {
            return false;
        }
        if (record.lifecycleState() != RealmLifecycleState.DELETED) {
            throw new IllegalStateException("Only deleted realms may have their cells reclaimed");
        }

        // Removes the record from both maps so the cell reads as empty to getRealmAt before its
        // index is handed out again.
        realms.remove(realmId);
        realmsByCell.remove(record.cell().packed());
        reusableIndices.add(record.allocationIndex());
        setDirty();
        return true;
    }

    public synchronized void setLifecycleState(UUID realmId, RealmLifecycleState state) {
        PocketRealmRecord record = realms.get(realmId);
        if (record == null) {
            throw new IllegalArgumentException("Unknown realm: " + realmId);
        }

        record.setLifecycleState(state);
        setDirty();
    }

    public synchronized void setArrivalData(UUID realmId, RealmArrivalData arrivalData) {
        PocketRealmRecord record = realms.get(realmId);
        if (record == null) {
            throw new IllegalArgumentException("Unknown realm: " + realmId);
        }

        record.setArrivalData(arrivalData);
        setDirty();
    }

    public synchronized void addDoor(UUID realmId, UUID doorId, boolean primary) {
        PocketRealmRecord record = requireRealm(realmId);
        record.addDoor(doorId, primary);
        setDirty();
    }

    public synchronized void removeDoor(UUID realmId, UUID doorId) {
        PocketRealmRecord record = requireRealm(realmId);
        record.removeDoor(doorId);
        setDirty();
    }

    public synchronized void designatePrimaryDoor(UUID realmId, UUID doorId) {
        PocketRealmRecord record = requireRealm(realmId);
        record.designatePrimaryDoor(doorId);
        setDirty();
    }

    public synchronized void setBoundaryMode(
            UUID realmId,
            RealmBoundaryMode boundaryMode
    ) {
        requireRealm(realmId).setBoundaryMode(boundaryMode);
        setDirty();
    }

    public synchronized void setBoundariesEnabled(
            UUID realmId,
            boolean enabled
    ) {
        requireRealm(realmId).setBoundariesEnabled(enabled);
        setDirty();
    }

    public synchronized void realign(
            UUID realmId,
            RealmBounds usableBounds,
            RealmArrivalData arrivalData
    ) {
        requireRealm(realmId).realign(usableBounds, arrivalData);
        setDirty();
    }

    public synchronized void expand(
            UUID realmId,
            RealmBounds usableBounds
    ) {
        requireRealm(realmId).expand(usableBounds);
        setDirty();
    }

    public synchronized void addMiniatureDisplay(
            UUID realmId,
            UUID displayId
    ) {
        requireRealm(realmId).addMiniatureDisplay(displayId);
        setDirty();
    }

    public synchronized void removeMiniatureDisplay(
            UUID realmId,
            UUID displayId
    ) {
        requireRealm(realmId).removeMiniatureDisplay(displayId);
        setDirty();
    }

    public synchronized void setSnapshotRevision(
            UUID realmId,
            long snapshotRevision
    ) {
        requireRealm(realmId).setSnapshotRevision(snapshotRevision);
        setDirty();
    }

    /**
     * Only checks that the realm exists and marks the data dirty, so state already changed
     * elsewhere is written on the next save.
     */
    public synchronized void permissionsChanged(UUID realmId) {
        requireRealm(realmId);
        setDirty();
    }

    public synchronized void transferOwnership(UUID realmId, UUID newOwnerId) {
        PocketRealmRecord record = requireRealm(realmId);
        record.transferOwnership(newOwnerId);
        setDirty();
    }

    /**
     * Shared lookup for the mutators. It throws before setDirty runs, so an unknown id never marks
     * the data dirty.
     */
    private PocketRealmRecord requireRealm(UUID realmId) {
        PocketRealmRecord record = realms.get(realmId);
        if (record == null) {
            throw new IllegalArgumentException("Unknown realm: " + realmId);
        }

        return record;
    }


    public synchronized Optional<PocketRealmRecord> getRealm(UUID realmId) {
        return Optional.ofNullable(realms.get(realmId));
    }

    public synchronized Optional<PocketRealmRecord> getRealmAt(
            int blockX,
            int blockZ
    ) {
        // The block position is converted to its cell, so every block of a cell resolves to the
        // same realm.
        CellCoordinate cell = CellGrid.coordinateAtBlock(
                blockX, blockZ, cellSize
        );
        UUID realmId = realmsByCell.get(cell.packed());
        return realmId == null
                ? Optional.empty()
                : Optional.ofNullable(realms.get(realmId));
    }

    public synchronized Collection<PocketRealmRecord> realms() {
        // Returns a snapshot list that callers can iterate while other threads reserve or reclaim.
        // The records in it are the registry's own objects.
        return List.copyOf(realms.values());
    }

    public int cellSize() {
        return cellSize;
    }

    public int nextAllocationIndex() {
        return nextAllocationIndex;
    }

    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registryAccess) {
        tag.putInt("SchemaVersion", DATA_SCHEMA_VERSION);
        tag.putInt("CellSize", cellSize);
        tag.putInt("NextAllocationIndex", nextAllocationIndex);
        // A TreeSet streams in ascending order, so the saved array is sorted.
        tag.putIntArray("ReusableIndices", reusableIndices.stream().mapToInt(Integer::intValue).toArray());

        ListTag recordList = new ListTag();
        // Sorting by allocation index gives the same list order on every save, regardless of
        // HashMap iteration order.
        realms.values().stream()
                .sorted((left, right) -> Integer.compare(left.allocationIndex(), right.allocationIndex()))
                .map(PocketRealmRecord::save)
                .forEach(recordList::add);
        tag.put("Realms", recordList);

        return tag;
    }

    public static PocketRealmSavedData load(CompoundTag tag) {
        // Delegates with a null registry lookup.
        return load(tag, null);
    }

    public static PocketRealmSavedData load(CompoundTag tag, HolderLookup.Provider registryAccess) {
        int schemaVersion = tag.getInt("SchemaVersion");
        if (schemaVersion != DATA_SCHEMA_VERSION) {
            throw new IllegalArgumentException(
                    "Unsupported realm registry schema version: " + schemaVersion
            );
        }

        // Uses the saved cell size rather than the config. A stored size of zero or less makes the
        // constructor throw.
        PocketRealmSavedData data = new PocketRealmSavedData(tag.getInt("CellSize"));
        data.nextAllocationIndex = tag.getInt("NextAllocationIndex");

        for (int index : tag.getIntArray("ReusableIndices")) {
            data.reusableIndices.add(index);
        }

        ListTag recordList = tag.getList("Realms", Tag.TAG_COMPOUND);
        for (int i = 0; i < recordList.size(); i++) {
            PocketRealmRecord record = PocketRealmRecord.load(recordList.getCompound(i));
            // A colliding record is still added to realms, so it stays reachable by id even though
            // realmsByCell keeps the earlier owner of the cell.
            data.realms.put(record.realmId(), record);

            // Two records claiming the same cell are both quarantined.
            UUID existingRealm = data.realmsByCell.putIfAbsent(
                    record.cell().packed(),
                    record.realmId()
            );
            if (existingRealm != null) {
                record.setLifecycleState(RealmLifecycleState.QUARANTINED);
                // Quarantines the earlier claimant as well; the null check guards this lookup.
                PocketRealmRecord existingRecord = data.realms.get(existingRealm);
                if (existingRecord != null) {
                    existingRecord.setLifecycleState(RealmLifecycleState.QUARANTINED);
                }
            }
        }

        return data;
    }
}
