/*
 * Holds everything stored about one realm: identity and owner, its fixed allocation cell and the
 * movable build area inside it, terrain seed, creation settings, lifecycle, arrival data, doors,
 * permissions, boundary settings and display ids. The public constructors fill in defaults and
 * chain to the private one, which validates its arguments and copies the collections. load goes
 * through that same constructor, so loaded records face the same checks as new ones. Mutators such
 * as realign, expand and the door methods change the record in place. save writes the whole record
 * as a CompoundTag, and load reads it back, filling defaults for fields that older schema versions
 * lacked.
 */
package com.cyvitro.pocketrealms.realm.data;

import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmWorldTypes;
import com.cyvitro.pocketrealms.permission.RealmPermissionTable;
import com.cyvitro.pocketrealms.realm.allocation.CellCoordinate;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalData;
import com.cyvitro.pocketrealms.realm.boundary.RealmBoundaryMode;
import com.cyvitro.pocketrealms.realm.generation.RealmConfigurationCodec;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Durable realm identity, geometry, configuration, lifecycle, and arrival metadata. */
public final class PocketRealmRecord {
    /**
     * load() accepts versions 1 through 8. Fields added by version: 2 arrival, 3 doors and
     * permissions, 4 boundary mode, 5 displays and snapshot revision, 6 terrain seed, 7 boundaries
     * flag and extension count, 8 configuration.
     */
    public static final int CURRENT_SCHEMA_VERSION = 8;

    private final UUID realmId;
    private UUID ownerId;
    private final int allocationIndex;
    private final CellCoordinate cell;
    /**
     * The whole cell reserved for the realm; it is never replaced, and RealmCoreService checks new
     * build bounds against it.
     */
    private final RealmBounds allocationBounds;
    /**
     * The usable area, replaced only by realign and expand.
     */
    private RealmBounds buildBounds;
    private final long terrainSeed;
    private final RealmDraftConfiguration configuration;
    private RealmLifecycleState lifecycleState;
    /**
     * Null until arrival data is set; exposed as an Optional.
     */
    private RealmArrivalData arrivalData;
    /**
     * Whenever this is set, the same id is also in doorIds.
     */
    private UUID primaryDoorId;
    private final Set<UUID> doorIds;
    private final RealmPermissionTable permissions;
    private RealmBoundaryMode boundaryMode;
    private final Set<UUID> miniatureDisplayIds;
    /**
     * Only raised, never lowered, by setSnapshotRevision.
     */
    private long snapshotRevision;
    /**
     * Cleared when the core is packed and set again by realign.
     */
    private boolean boundariesEnabled;
    /**
     * Counts successful expand calls.
     */
    private int extensionCount;

    public PocketRealmRecord(
            final UUID realmId,
            final UUID ownerId,
            final int allocationIndex,
            final CellCoordinate cell,
            final RealmBounds allocationBounds,
            final RealmBounds buildBounds,
            final RealmDraftConfiguration configuration,
            final RealmLifecycleState lifecycleState) {
        // The seed comes from migrationSeed, the same function load uses for records saved before
        // version 6, so both paths give a realm the same seed.
        this(
                realmId,
                ownerId,
                allocationIndex,
                cell,
                allocationBounds,
                buildBounds,
                migrationSeed(realmId),
                configuration,
                lifecycleState);
    }

    public PocketRealmRecord(
            final UUID realmId,
            final UUID ownerId,
            final int allocationIndex,
            final CellCoordinate cell,
            final RealmBounds allocationBounds,
            final RealmBounds buildBounds,
            final long terrainSeed,
            final RealmDraftConfiguration configuration,
            final RealmLifecycleState lifecycleState) {
        // A new realm starts with:
        this(
                realmId,
                ownerId,
                allocationIndex,
                cell,
                allocationBounds,
                buildBounds,
                terrainSeed,
                configuration,
                lifecycleState,
                null,
                null,
                new HashSet<>(),
                new RealmPermissionTable(ownerId),
                RealmBoundaryMode.INVISIBLE_WALL,
                new HashSet<>(),
                0L,
                true,
                0);
    }

    private PocketRealmRecord(
            final UUID realmId,
            final UUID ownerId,
            final int allocationIndex,
            final CellCoordinate cell,
            final RealmBounds allocationBounds,
            final RealmBounds buildBounds,
            final long terrainSeed,
            final RealmDraftConfiguration configuration,
            final RealmLifecycleState lifecycleState,
            final RealmArrivalData arrivalData,
            final UUID primaryDoorId,
            final Set<UUID> doorIds,
            final RealmPermissionTable permissions,
            final RealmBoundaryMode boundaryMode,
            final Set<UUID> miniatureDisplayIds,
            final long snapshotRevision,
            final boolean boundariesEnabled,
            final int extensionCount) {
        // arrivalData and primaryDoorId may be null; every other object argument is required, and
        // neither the revision nor the extension count may be negative.
        if (realmId == null
                || ownerId == null
                || cell == null
                || allocationBounds == null
                || buildBounds == null
                || configuration == null
                || lifecycleState == null
                || doorIds == null
                || permissions == null
                || boundaryMode == null
                || miniatureDisplayIds == null
                || snapshotRevision < 0L
                || extensionCount < 0) {
            throw new IllegalArgumentException("Realm record identity and geometry are required");
        }
        // The owner id and the permission table's owner must agree from the start.
        if (!ownerId.equals(permissions.ownerId())) {
            throw new IllegalArgumentException("Permission owner mismatch");
        }
        this.realmId = realmId;
        this.ownerId = ownerId;
        this.allocationIndex = allocationIndex;
        this.cell = cell;
        this.allocationBounds = allocationBounds;
        this.buildBounds = buildBounds;
        this.terrainSeed = terrainSeed;
        this.configuration = configuration;
        this.lifecycleState = lifecycleState;
        this.arrivalData = arrivalData;
        this.primaryDoorId = primaryDoorId;
        // The sets are copied, so later changes to the caller's sets do not reach the record;
        // adding the primary door keeps it inside the door set.
        this.doorIds = new HashSet<>(doorIds);
        if (primaryDoorId != null) {
            this.doorIds.add(primaryDoorId);
        }
        this.permissions = permissions;
        this.boundaryMode = boundaryMode;
        this.miniatureDisplayIds = new HashSet<>(miniatureDisplayIds);
        this.snapshotRevision = snapshotRevision;
        this.boundariesEnabled = boundariesEnabled;
        this.extensionCount = extensionCount;
    }

    public UUID realmId() {
        return realmId;
    }

    public UUID ownerId() {
        return ownerId;
    }

    public int allocationIndex() {
        return allocationIndex;
    }

    public CellCoordinate cell() {
        return cell;
    }

    public RealmBounds allocationBounds() {
        return allocationBounds;
    }

    public RealmBounds buildBounds() {
        return buildBounds;
    }

    public long terrainSeed() {
        return terrainSeed;
    }

    /**
     * The settings the realm was created with.
     */
    public RealmDraftConfiguration configuration() {
        return configuration;
    }

    public RealmLifecycleState lifecycleState() {
        return lifecycleState;
    }

    public Optional<RealmArrivalData> arrivalData() {
        return Optional.ofNullable(arrivalData);
    }

    public Optional<UUID> primaryDoorId() {
        return Optional.ofNullable(primaryDoorId);
    }

    /**
     * A read-only view over the live set, so it reflects later addDoor and removeDoor calls.
     */
    public Set<UUID> doorIds() {
        return Collections.unmodifiableSet(doorIds);
    }

    public RealmPermissionTable permissions() {
        return permissions;
    }

    public RealmBoundaryMode boundaryMode() {
        return boundaryMode;
    }

    public Set<UUID> miniatureDisplayIds() {
        return Collections.unmodifiableSet(miniatureDisplayIds);
    }

    public long snapshotRevision() {
        return snapshotRevision;
    }

    public boolean boundariesEnabled() {
        return boundariesEnabled;
    }

    public int extensionCount() {
        return extensionCount;
    }

    /**
     * A null arrival keeps the old one, which is what RealmCoreService.placed passes when the
     * realm has none. Re-enabling boundaries marks a core as active again.
     */
    public void realign(final RealmBounds newBounds, final RealmArrivalData newArrival) {
        if (newBounds == null) {
            throw new IllegalArgumentException("Realm bounds are required");
        }
        buildBounds = newBounds;
        if (newArrival != null) {
            arrivalData = newArrival;
        }
        boundariesEnabled = true;
    }

    public void setBoundariesEnabled(final boolean enabled) {
        boundariesEnabled = enabled;
    }

    public void expand(final RealmBounds expandedBounds) {
        // Only size is checked, not position or the cell. Example: from 64 by 64, bounds of 128 by
        // 64 pass, while 128 by 60 throws because the depth shrinks.
        if (expandedBounds == null
                || expandedBounds.width() < buildBounds.width()
                || expandedBounds.depth() < buildBounds.depth()) {
            throw new IllegalArgumentException("Expansion cannot shrink a realm");
        }
        buildBounds = expandedBounds;
        ++extensionCount;
    }

    public void addMiniatureDisplay(final UUID displayId) {
        if (displayId == null) {
            throw new IllegalArgumentException("Display ID is required");
        }
        miniatureDisplayIds.add(displayId);
    }

    public void removeMiniatureDisplay(final UUID displayId) {
        miniatureDisplayIds.remove(displayId);
    }

    public void setSnapshotRevision(final long snapshotRevision) {
        if (snapshotRevision < 0L) {
            throw new IllegalArgumentException("Snapshot revision cannot be negative");
        }
        // Math.max keeps the revision from going down: at 5, setting 3 leaves 5 and setting 7
        // gives 7.
        this.snapshotRevision = Math.max(this.snapshotRevision, snapshotRevision);
    }

    public void setBoundaryMode(final RealmBoundaryMode boundaryMode) {
        if (boundaryMode == null) {
            throw new IllegalArgumentException("Boundary mode is required");
        }
        this.boundaryMode = boundaryMode;
    }

    public void setLifecycleState(final RealmLifecycleState lifecycleState) {
        this.lifecycleState = lifecycleState;
    }

    public void setArrivalData(final RealmArrivalData arrivalData) {
        if (arrivalData == null) {
            throw new IllegalArgumentException("Arrival metadata is required");
        }
        this.arrivalData = arrivalData;
        // Keeps the arrival's internal door among the realm's doors, as load does for stored
        // records.
        doorIds.add(arrivalData.internalDoorId());
    }

    public void addDoor(final UUID doorId, final boolean primary) {
        if (doorId == null) {
            throw new IllegalArgumentException("Door ID is required");
        }
        // Re-adding a known door changes nothing, since the set ignores duplicates; passing
        // primary replaces any current primary door.
        doorIds.add(doorId);
        if (primary) {
            primaryDoorId = doorId;
        }
    }

    public void removeDoor(final UUID doorId) {
        // Removing a door also drops its permission rule and, if it was the primary door, leaves
        // the realm with no primary door.
        doorIds.remove(doorId);
        permissions.removeDoorRule(doorId);
        if (doorId.equals(primaryDoorId)) {
            primaryDoorId = null;
        }
    }

    public void designatePrimaryDoor(final UUID doorId) {
        if (!doorIds.contains(doorId)) {
            throw new IllegalArgumentException("Primary door must belong to the realm");
        }
        primaryDoorId = doorId;
    }

    /**
     * The permission table is changed before the owner field, matching the constructor's rule that
     * the two owner ids agree.
     */
    public void transferOwnership(final UUID newOwnerId) {
        permissions.transferOwnership(newOwnerId);
        ownerId = newOwnerId;
    }

    public CompoundTag save() {
        final CompoundTag tag = new CompoundTag();
        // Always stamps the current version. A null arrival or primary door is left out rather
        // than written, and load reads its absence as null.
        tag.putInt("SchemaVersion", CURRENT_SCHEMA_VERSION);
        tag.putUUID("RealmId", realmId);
        tag.putUUID("OwnerId", ownerId);
        tag.putInt("AllocationIndex", allocationIndex);
        tag.putInt("CellX", cell.x());
        tag.putInt("CellZ", cell.z());
        tag.putString("Lifecycle", lifecycleState.name());
        tag.put("AllocationBounds", saveBounds(allocationBounds));
        tag.put("BuildBounds", saveBounds(buildBounds));
        tag.putLong("TerrainSeed", terrainSeed);
        tag.put("Configuration", RealmConfigurationCodec.save(configuration));
        if (arrivalData != null) {
            tag.put("Arrival", arrivalData.save());
        }
        if (primaryDoorId != null) {
            tag.putUUID("PrimaryDoorId", primaryDoorId);
        }
        tag.put("DoorIds", saveUuids(doorIds));
        tag.put("Permissions", permissions.save());
        tag.putString("BoundaryMode", boundaryMode.name());
        tag.put("MiniatureDisplayIds", saveUuids(miniatureDisplayIds));
        tag.putLong("SnapshotRevision", snapshotRevision);
        tag.putBoolean("BoundariesEnabled", boundariesEnabled);
        tag.putInt("ExtensionCount", extensionCount);
        return tag;
    }

    public static PocketRealmRecord load(final CompoundTag tag) {
        // A tag without SchemaVersion reads as 0 and is rejected, as is any version above
        // CURRENT_SCHEMA_VERSION.
        final int schema = tag.getInt("SchemaVersion");
        if (schema < 1 || schema > CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported realm schema version: " + schema);
        }

        final UUID ownerId = tag.getUUID("OwnerId");
        final RealmArrivalData arrival = schema >= 2 && tag.contains("Arrival")
                ? RealmArrivalData.load(tag.getCompound("Arrival"))
                : null;
        final UUID primaryDoor = schema >= 3 && tag.hasUUID("PrimaryDoorId")
                ? tag.getUUID("PrimaryDoorId") : null;
        // Before version 3 there was no door list, so the set starts empty; the arrival's internal
        // door is added either way.
        final Set<UUID> doors = schema >= 3
                ? loadUuids(tag.getCompound("DoorIds")) : new HashSet<>();
        if (arrival != null) {
            doors.add(arrival.internalDoorId());
        }
        final RealmPermissionTable permissions = schema >= 3 && tag.contains("Permissions")
                ? RealmPermissionTable.load(tag.getCompound("Permissions"), ownerId)
                : new RealmPermissionTable(ownerId);
        // valueOf throws on an unknown name, so an unrecognised stored mode aborts the load.
        final RealmBoundaryMode boundaryMode = schema >= 4 && tag.contains("BoundaryMode")
                ? RealmBoundaryMode.valueOf(tag.getString("BoundaryMode"))
                : RealmBoundaryMode.INVISIBLE_WALL;
        final Set<UUID> displays = schema >= 5
                ? loadUuids(tag.getCompound("MiniatureDisplayIds")) : new HashSet<>();
        // A negative stored revision is clamped to 0, so the constructor's check cannot reject it.
        final long snapshotRevision = schema >= 5
                ? Math.max(0L, tag.getLong("SnapshotRevision")) : 0L;
        // A record saved without its configuration gets the default Overworld configuration.
        final RealmDraftConfiguration configuration = schema >= 8 && tag.contains("Configuration")
                ? RealmConfigurationCodec.load(tag.getCompound("Configuration"))
                : RealmDraftConfiguration.defaults(
                        RealmWorldTypes.defaultBiome(RealmCreationOptions.WorldDimensionType.OVERWORLD));

        // Ids, cell and bounds are read at every version. Before version 7, boundaries default to
        // on and the extension count to 0, and a negative stored count is clamped to 0.
        return new PocketRealmRecord(
                tag.getUUID("RealmId"),
                ownerId,
                tag.getInt("AllocationIndex"),
                new CellCoordinate(tag.getInt("CellX"), tag.getInt("CellZ")),
                loadBounds(tag.getCompound("AllocationBounds")),
                loadBounds(tag.getCompound("BuildBounds")),
                schema >= 6 ? tag.getLong("TerrainSeed") : migrationSeed(tag.getUUID("RealmId")),
                configuration,
                RealmLifecycleState.valueOf(tag.getString("Lifecycle")),
                arrival,
                primaryDoor,
                doors,
                permissions,
                boundaryMode,
                displays,
                snapshotRevision,
                schema >= 7 ? tag.getBoolean("BoundariesEnabled") : true,
                schema >= 7 ? Math.max(0, tag.getInt("ExtensionCount")) : 0);
    }

    private static CompoundTag saveUuids(final Set<UUID> values) {
        final CompoundTag tag = new CompoundTag();
        int index = 0;
        // Sorting gives a fixed output order for a given set. Entries go under keys 0, 1, 2 and so
        // on, with Size holding the count: two ids give keys 0 and 1 and Size 2.
        for (final UUID value : values.stream().sorted().toList()) {
            tag.putUUID(Integer.toString(index++), value);
        }
        tag.putInt("Size", index);
        return tag;
    }

    private static Set<UUID> loadUuids(final CompoundTag tag) {
        final Set<UUID> values = new HashSet<>();
        // Size is clamped to 0 through 4096. A negative or missing Size reads nothing, while 10000
        // reads only keys 0 to 4095, and absent keys are skipped.
        final int size = Math.max(0, Math.min(tag.getInt("Size"), 4096));
        for (int i = 0; i < size; ++i) {
            if (tag.hasUUID(Integer.toString(i))) {
                values.add(tag.getUUID(Integer.toString(i)));
            }
        }
        return values;
    }

    private static long migrationSeed(final UUID realmId) {
        // Folds both halves of the id into one long, then mixes it with alternating shift-xor and
        // multiply steps; the result depends only on the realm id.
        long value = realmId.getMostSignificantBits() ^ realmId.getLeastSignificantBits();
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }

    /**
     * Writes the six coordinates under fixed keys, which loadBounds reads back in the same
     * constructor order.
     */
    private static CompoundTag saveBounds(final RealmBounds bounds) {
        final CompoundTag tag = new CompoundTag();
        tag.putInt("MinX", bounds.minX());
        tag.putInt("MinY", bounds.minY());
        tag.putInt("MinZ", bounds.minZ());
        tag.putInt("MaxX", bounds.maxX());
        tag.putInt("MaxY", bounds.maxY());
        tag.putInt("MaxZ", bounds.maxZ());
        return tag;
    }

    private static RealmBounds loadBounds(final CompoundTag tag) {
        return new RealmBounds(
                tag.getInt("MinX"),
                tag.getInt("MinY"),
                tag.getInt("MinZ"),
                tag.getInt("MaxX"),
                tag.getInt("MaxY"),
                tag.getInt("MaxZ"));
    }
}
