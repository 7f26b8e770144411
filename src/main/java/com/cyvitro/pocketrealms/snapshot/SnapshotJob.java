/*
 * Tracks resumable progress through one display's snapshot cells: a sorted queue of pending cell
 * indices, at most one active cell, a sample offset and stride for that cell, and counts of the
 * block ids seen in it. Callers start a cell with beginNext, fix its stride with activeStride,
 * report each sample through observe, read dominantBlock, and then call finishActive, which clears
 * the counts. save and load write and restore this state as NBT, so a partly sampled cell can
 * continue with the same offset and stride.
 */
package com.cyvitro.pocketrealms.snapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class SnapshotJob {
    public static final int SCHEMA_VERSION = 1;

    private final UUID displayId;
    /**
     * The TreeSet keeps cells in ascending order and drops duplicates.
     */
    private final TreeSet<Integer> pendingCells = new TreeSet<>();
    /**
     * -1 means there is no active cell.
     */
    private int activeCell = -1;
    private int activeOffset;
    /**
     * 0 means the stride is not yet fixed for the active cell.
     */
    private int activeStride;
    private final Map<String, Integer> frequencies = new HashMap<>();

    public SnapshotJob(final UUID displayId) {
        if (displayId == null) {
            throw new IllegalArgumentException("Display ID is required");
        }
        this.displayId = displayId;
    }

    public UUID displayId() { return displayId; }
    public int activeCell() { return activeCell; }
    public int activeOffset() { return activeOffset; }
    /**
     * Latches the first stride given for a cell, so later calculations that differ, or a reload,
     * keep sampling on the same grid.
     */
    public int activeStride(final int calculatedStride) {
        if (calculatedStride < 1) {
            throw new IllegalArgumentException("Sample stride must be positive");
        }
        if (activeCell < 0) {
            throw new IllegalStateException("No active snapshot cell");
        }
        if (activeStride == 0) {
            activeStride = calculatedStride;
        }
        return activeStride;
    }
    /**
     * Returns an unmodifiable copy.
     */
    public Map<String, Integer> frequencies() { return Map.copyOf(frequencies); }
    public boolean isEmpty() { return activeCell < 0 && pendingCells.isEmpty(); }
    public int pendingCount() { return pendingCells.size() + (activeCell >= 0 ? 1 : 0); }

    public boolean enqueue(final int cell) {
        if (cell < 0) {
            throw new IllegalArgumentException("Cell index cannot be negative");
        }
        // Returns false when the cell is already active or already pending.
        return cell != activeCell && pendingCells.add(cell);
    }

    public void enqueueAll(final int count) {
        if (count < 0) {
            throw new IllegalArgumentException("Cell count cannot be negative");
        }
        for (int index = 0; index < count; index++) {
            enqueue(index);
        }
    }

    /**
     * Does nothing while a cell is active, so repeated calls return the same index; returns -1
     * once the queue is empty.
     */
    public int beginNext() {
        if (activeCell < 0 && !pendingCells.isEmpty()) {
            activeCell = pendingCells.pollFirst();
            activeOffset = 0;
            activeStride = 0;
            frequencies.clear();
        }
        return activeCell;
    }

    public void observe(final String blockId) {
        if (activeCell < 0) {
            throw new IllegalStateException("No active snapshot cell");
        }
        frequencies.merge(blockId, 1, Integer::sum);
        // The offset counts the samples taken so far in the active cell.
        activeOffset++;
    }

    /**
     * Ignores air unless it is the only block seen, and ties go to the alphabetically greatest id:
     * stone and dirt both at 5 give stone. No counts at all gives air. This must be read before
     * finishActive clears the counts.
     */
    public String dominantBlock() {
        List<Map.Entry<String, Integer>> candidates = frequencies.entrySet().stream()
                .filter(entry -> !entry.getKey().equals(MiniatureSnapshot.AIR))
                .toList();
        if (candidates.isEmpty()) candidates = frequencies.entrySet().stream().toList();
        return candidates.stream()
                .max(Map.Entry.<String, Integer>comparingByValue().thenComparing(Map.Entry::getKey))
                .map(Map.Entry::getKey)
                .orElse(MiniatureSnapshot.AIR);
    }

    public int finishActive() {
        if (activeCell < 0) {
            throw new IllegalStateException("No active snapshot cell");
        }
        final int completed = activeCell;
        activeCell = -1;
        activeOffset = 0;
        activeStride = 0;
        frequencies.clear();
        return completed;
    }

    public CompoundTag save() {
        final CompoundTag tag = new CompoundTag();
        tag.putInt("SchemaVersion", SCHEMA_VERSION);
        tag.putUUID("DisplayId", displayId);
        tag.putIntArray("PendingCells", pendingCells.stream().mapToInt(Integer::intValue).toArray());
        tag.putInt("ActiveCell", activeCell);
        tag.putInt("ActiveOffset", activeOffset);
        tag.putInt("ActiveStride", activeStride);
        final ListTag counts = new ListTag();
        // Sorted by block id so that the same state always writes the same tag.
        frequencies.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            final CompoundTag count = new CompoundTag();
            count.putString("Block", entry.getKey());
            count.putInt("Count", entry.getValue());
            counts.add(count);
        });
        tag.put("Frequencies", counts);
        return tag;
    }

    public static SnapshotJob load(final CompoundTag tag) {
        // A missing tag reads as version 0 and is rejected.
        if (tag.getInt("SchemaVersion") != SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported snapshot job schema");
        }
        final SnapshotJob job = new SnapshotJob(tag.getUUID("DisplayId"));
        for (final int cell : tag.getIntArray("PendingCells")) {
            if (cell >= 0) job.pendingCells.add(cell);
        }
        job.activeCell = tag.getInt("ActiveCell");
        job.activeOffset = Math.max(0, tag.getInt("ActiveOffset"));
        job.activeStride = Math.max(0, tag.getInt("ActiveStride"));
        final ListTag counts = tag.getList("Frequencies", Tag.TAG_COMPOUND);
        for (int index = 0; index < counts.size(); index++) {
            final CompoundTag count = counts.getCompound(index);
            final String block = count.getString("Block");
            final int value = count.getInt("Count");
            // Entries with blank ids or non-positive counts are skipped.
            if (!block.isBlank() && value > 0) job.frequencies.put(block, value);
        }
        // Without an active cell, any saved progress is discarded.
        if (job.activeCell < 0) {
            job.activeOffset = 0;
            job.activeStride = 0;
            job.frequencies.clear();
        }
        return job;
    }
}
