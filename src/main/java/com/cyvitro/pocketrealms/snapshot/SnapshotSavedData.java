/*
 * Keeps three records per display UUID in the overworld's saved-data storage: the display
 * settings, a miniature snapshot sized in cells from the capture bounds and scales, and a job
 * queue of cell indices still to capture. Adding or reconfiguring a display installs a revision-0
 * snapshot and a job given the full cell count. markDirty turns a changed block section into cell
 * indices and queues them on each overlapping display of that realm. completeRevision raises the
 * revision on both the display record and its snapshot. Saving writes the records as lists sorted
 * by UUID, and loading rebuilds any snapshot that is missing or rejected. Every public instance
 * method is synchronized on this object.
 */
package com.cyvitro.pocketrealms.snapshot;

import static com.cyvitro.pocketrealms.snapshot.SnapshotGeometry.cellCountX;
import static com.cyvitro.pocketrealms.snapshot.SnapshotGeometry.cellCountY;
import static com.cyvitro.pocketrealms.snapshot.SnapshotGeometry.cellCountZ;
import static com.cyvitro.pocketrealms.snapshot.SnapshotGeometry.checkedCellCount;
import static java.lang.Math.floorDiv;

import com.cyvitro.pocketrealms.PocketRealmsMod;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class SnapshotSavedData extends SavedData {

    private static final String DATA_NAME = "pocketrealms_snapshots";
    private static final int SCHEMA_VERSION = 1;

    /**
     * All three maps share the display UUID as key, so every mutation below touches them together
     * to keep them keyed alike.
     */
    private final Map<UUID, MiniatureDisplayRecord> displays = new HashMap<>();
    private final Map<UUID, MiniatureSnapshot> snapshots = new HashMap<>();
    private final Map<UUID, SnapshotJob> jobs = new HashMap<>();

    /**
     * Storage is always taken from the overworld under DATA_NAME, whatever dimension a display
     * lives in. The first call either loads the stored tag or constructs an empty registry.
     */
    public static SnapshotSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
            .computeIfAbsent(new Factory<>(
                SnapshotSavedData::new,
                SnapshotSavedData::load,
                null), DATA_NAME);
    }

    /**
     * The cell count is checked before any map is written, so if checkedCellCount throws, nothing
     * is registered. X and Z use the horizontal scale and Y uses the vertical scale.
     */
    public synchronized void addDisplay(MiniatureDisplayRecord display, int maximumCells) {
        if (displays.containsKey(display.displayId())) {
            throw new IllegalArgumentException("Display UUID is already registered");
        }
        int cells = checkedCellCount(
                display.captureBounds(),
                display.horizontalScale(),
                display.verticalScale(),
                maximumCells);
        MiniatureSnapshot snapshot = new MiniatureSnapshot(display.displayId(),
                display.realmId(),
                0L,
                cellCountX(display.captureBounds(), display.horizontalScale()),
                cellCountY(display.captureBounds(), display.verticalScale()),
                cellCountZ(display.captureBounds(), display.horizontalScale()));
        // The new job is given the whole cell count, so the first capture covers the full
        // miniature.
        SnapshotJob job = new SnapshotJob(display.displayId());
        job.enqueueAll(cells);

        displays.put(display.displayId(), display);
        snapshots.put(display.displayId(), snapshot);
        jobs.put(display.displayId(), job);
        setDirty();
    }

    /**
     * Unlike markDirty, this discards the old snapshot and any pending job, because cell indices
     * from the old geometry would not map onto the new dimensions. The revision restarts at 0 in
     * the new snapshot.
     */
    public synchronized void reconfigureDisplay(MiniatureDisplayRecord display, int maximumCells) {
        if (!displays.containsKey(display.displayId())) {
            throw new IllegalArgumentException("Unknown display: " + display.displayId());
        }
        int cells = checkedCellCount(
                display.captureBounds(),
                display.horizontalScale(),
                display.verticalScale(),
                maximumCells);
        MiniatureSnapshot replacement = new MiniatureSnapshot(display.displayId(),
                display.realmId(),
                0L,
                cellCountX(display.captureBounds(), display.horizontalScale()),
                cellCountY(display.captureBounds(), display.verticalScale()),
                cellCountZ(display.captureBounds(), display.horizontalScale()));
        SnapshotJob job = new SnapshotJob(display.displayId());
        job.enqueueAll(cells);
        displays.put(display.displayId(), display);
        snapshots.put(display.displayId(), replacement);
        jobs.put(display.displayId(), job);
        setDirty();
    }

    public synchronized Optional<MiniatureDisplayRecord> display(UUID displayId) {
        return Optional.ofNullable(displays.get(displayId));
    }

    public synchronized Optional<MiniatureSnapshot> snapshot(UUID displayId) {
        return Optional.ofNullable(snapshots.get(displayId));
    }

    public synchronized Optional<SnapshotJob> job(UUID displayId) {
        return Optional.ofNullable(jobs.get(displayId));
    }

    /**
     * Returns a copy of the values so callers can iterate outside the lock while displays are
     * added or removed.
     */
    public synchronized Collection<MiniatureDisplayRecord> displays() {
        return List.copyOf(displays.values());
    }

    /**
     * A reservation is free only if no registered display in the same dimension has reserved
     * bounds intersecting the candidate's.
     */
    public synchronized boolean reservationAvailable(MiniatureDisplayRecord candidate) {
        return displays.values().stream().noneMatch(existing ->
                existing.dimension().equals(candidate.dimension())
                        && existing.reservedDisplayBounds().intersects(candidate.reservedDisplayBounds()));
    }

    /**
     * Empty jobs are skipped, and sorting by UUID gives a deterministic processing order. The list
     * itself is unmodifiable, but the jobs in it are the live objects held in the map.
     */
    public synchronized Collection<SnapshotJob> activeJobs() {
        return jobs.values().stream()
            .filter(job -> !job.isEmpty())
            .sorted(Comparator.comparing(SnapshotJob::displayId))
            .toList();
    }

    /**
     * Removing an unknown UUID leaves the maps unchanged, but the data is still marked dirty.
     */
    public synchronized void removeDisplay(UUID displayId) {
        displays.remove(displayId);
        snapshots.remove(displayId);
        jobs.remove(displayId);
        setDirty();
    }

    /**
     * Lets callers that modify a returned snapshot or job in place flag the registry for saving.
     */
    public synchronized void changed() {
        setDirty();
    }

    public synchronized void completeRevision(UUID displayId) {
        MiniatureDisplayRecord display = requireDisplay(displayId);
        MiniatureSnapshot snapshot = requireSnapshot(displayId);
        // Taking the larger of the two revisions keeps the new value ahead of both copies even if
        // they differ. For example, display 4 and snapshot 6 give 7 on both.
        long next = Math.max(display.snapshotRevision(), snapshot.revision()) + 1L;
        snapshot.completeRevision(next);
        displays.put(displayId, display.withRevision(next));
        setDirty();
    }

    /**
     * Section corners are inclusive block coordinates, matching the inclusive capture bounds
     * tested below.
     */
    public synchronized void markDirty(UUID realmId, SectionPos section) {
        int minimumX = section.minBlockX();
        int minimumY = section.minBlockY();
        int minimumZ = section.minBlockZ();
        int maximumX = section.maxBlockX();
        int maximumY = section.maxBlockY();
        int maximumZ = section.maxBlockZ();
        boolean changed = false;
        for (MiniatureDisplayRecord display : displays.values()) {
            RealmBounds bounds = display.captureBounds();
            // A display is skipped if it belongs to another realm or if the section misses its
            // bounds on any single axis.
            if (!display.realmId().equals(realmId)
                    || maximumX < bounds.minX() || minimumX > bounds.maxX()
                    || maximumY < bounds.minY() || minimumY > bounds.maxY()
                    || maximumZ < bounds.minZ() || minimumZ > bounds.maxZ()) {
                continue;
            }
            int countX = cellCountX(bounds, display.horizontalScale());
            int countY = cellCountY(bounds, display.verticalScale());
            // The overlap is clamped to the bounds and turned into cell offsets by dividing by the
            // scale. For example, bounds minX 100 and maxX 163 with scale 4, hit by a section
            // spanning x 96..111, clamp to 100..111, giving offsets 0..11 and cells 0..2.
            int fromX = floorDiv(Math.max(minimumX, bounds.minX()) - bounds.minX(),
                    display.horizontalScale());
            int toX = floorDiv(Math.min(maximumX, bounds.maxX()) - bounds.minX(),
                    display.horizontalScale());
            int fromY = floorDiv(Math.max(minimumY, bounds.minY()) - bounds.minY(),
                    display.verticalScale());
            int toY = floorDiv(Math.min(maximumY, bounds.maxY()) - bounds.minY(),
                    display.verticalScale());
            int fromZ = floorDiv(Math.max(minimumZ, bounds.minZ()) - bounds.minZ(),
                    display.horizontalScale());
            int toZ = floorDiv(Math.min(maximumZ, bounds.maxZ()) - bounds.minZ(),
                    display.horizontalScale());
            // A job is created when none exists, for example after load discarded an invalid one.
            SnapshotJob job = jobs.computeIfAbsent(display.displayId(),
                    SnapshotJob::new);
            for (int z = fromZ; z <= toZ; z++) {
                for (int y = fromY; y <= toY; y++) {
                    for (int x = fromX; x <= toX; x++) {
                        // Cells are indexed x-fastest, then y, then z.
                        changed |= job.enqueue(x + countX * (y + countY * z));
                    }
                }
            }
        }
        // Marks dirty only when at least one enqueue call returned true.
        if (changed) {
            setDirty();
        }
    }

    private MiniatureDisplayRecord requireDisplay(UUID id) {
        MiniatureDisplayRecord value = displays.get(id);
        if (value == null) {
            throw new IllegalArgumentException("Unknown display: " + id);
        }
        return value;
    }

    private MiniatureSnapshot requireSnapshot(UUID id) {
        MiniatureSnapshot value = snapshots.get(id);
        if (value == null) {
            throw new IllegalArgumentException("Missing snapshot: " + id);
        }
        return value;
    }

    /**
     * Delegates with null registries, which the two-argument overload never reads.
     */
    public synchronized CompoundTag save(CompoundTag tag) {
        return save(tag, null);
    }

    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("SchemaVersion", SCHEMA_VERSION);

        ListTag displayTags = new ListTag();
        // Each list is sorted by UUID, so the output does not depend on HashMap iteration order.
        displays.values().stream()
            .sorted(Comparator.comparing(MiniatureDisplayRecord::displayId))
            .map(MiniatureDisplayRecord::save)
            .forEach(displayTags::add);
        tag.put("Displays", displayTags);

        ListTag snapshotTags = new ListTag();
        snapshots.values().stream()
            .sorted(Comparator.comparing(MiniatureSnapshot::displayId))
            .map(MiniatureSnapshot::save)
            .forEach(snapshotTags::add);
        tag.put("Snapshots", snapshotTags);

        ListTag jobTags = new ListTag();
        jobs.values().stream()
            .sorted(Comparator.comparing(SnapshotJob::displayId))
            .map(SnapshotJob::save)
            .forEach(jobTags::add);
        tag.put("Jobs", jobTags);
        return tag;
    }

    /**
     * Delegates with null registries, which the two-argument overload never reads.
     */
    public static SnapshotSavedData load(CompoundTag tag) {
        return load(tag, null);
    }

    public static SnapshotSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        // getInt returns 0 for a missing key, so a tag without a version is rejected as well. This
        // rejection aborts the whole load.
        if (tag.getInt("SchemaVersion") != SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported snapshot registry schema");
        }
        SnapshotSavedData data = new SnapshotSavedData();
        // Displays load first because snapshots and jobs are
        // checked against them.
        ListTag displayTags = tag.getList("Displays", Tag.TAG_COMPOUND);
        for (int i = 0; i < displayTags.size(); i++) {
            MiniatureDisplayRecord display = MiniatureDisplayRecord.load(displayTags.getCompound(i));
            // A duplicate display UUID is fatal, whereas bad snapshots and jobs below are only
            // logged and dropped.
            if (data.displays.putIfAbsent(display.displayId(), display) != null) {
                throw new IllegalArgumentException("Duplicate display UUID");
            }
        }
        ListTag snapshotTags = tag.getList("Snapshots", Tag.TAG_COMPOUND);
        for (int i = 0; i < snapshotTags.size(); i++) {
            // Any failure in parsing or validation drops only this entry. A snapshot needs a
            // loaded display and must be the first one for that UUID. Dropped snapshots are
            // recreated by the final loop.
            try {
                MiniatureSnapshot snapshot = MiniatureSnapshot.load(snapshotTags.getCompound(i));
                if (!data.displays.containsKey(snapshot.displayId())
                        || data.snapshots.putIfAbsent(snapshot.displayId(), snapshot) != null) {
                    throw new IllegalArgumentException("Orphaned or duplicate miniature snapshot");
                }
            } catch (RuntimeException exception) {
                PocketRealmsMod.LOGGER.error("Discarding invalid derived miniature snapshot; it will be rebuilt", exception);
            }
        }
        ListTag jobTags = tag.getList("Jobs", Tag.TAG_COMPOUND);
        for (int i = 0; i < jobTags.size(); i++) {
            try {
                // Jobs follow the same rule. A dropped job whose snapshot survived is not
                // recreated here, because the final loop acts only on missing snapshots. markDirty
                // creates a job for it later.
                SnapshotJob job = SnapshotJob.load(jobTags.getCompound(i));
                if (!data.displays.containsKey(job.displayId())
                        || data.jobs.putIfAbsent(job.displayId(), job) != null) {
                    throw new IllegalArgumentException("Orphaned or duplicate snapshot job");
                }
            } catch (RuntimeException exception) {
                PocketRealmsMod.LOGGER.error("Discarding invalid miniature snapshot job; affected data will be rebuilt", exception);
            }
        }
        // Each display without a snapshot gets a fresh revision-0 snapshot. Its job is reused if
        // one loaded, or created if not, and is given the full cell count.
        for (MiniatureDisplayRecord display : data.displays.values()) {
            if (!data.snapshots.containsKey(display.displayId())) {
                MiniatureSnapshot snapshot = new MiniatureSnapshot(display.displayId(),
                    display.realmId(),
                    0L,
                    cellCountX(display.captureBounds(), display.horizontalScale()),
                    cellCountY(display.captureBounds(), display.verticalScale()),
                    cellCountZ(display.captureBounds(), display.horizontalScale()));
                data.snapshots.put(display.displayId(), snapshot);
                SnapshotJob job = data.jobs.computeIfAbsent(display.displayId(),
                    SnapshotJob::new);
                job.enqueueAll(snapshot.size());
            }
        }
        return data;
    }
}
