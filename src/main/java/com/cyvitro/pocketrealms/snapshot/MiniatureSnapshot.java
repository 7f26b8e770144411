/*
 * Stores a grid of cellsX by cellsY by cellsZ samples, each an index into a palette of block ID
 * strings, so a repeated block costs one int per cell. Palette entry 0 starts as air and a new int
 * array is all zeros, so a fresh snapshot is all air. setSample grows the palette on demand, and
 * completeRevision only moves the revision forward. save writes a CRC32 checksum over palette and
 * samples; load and fromWire rebuild through one private constructor that checks sizes, palette
 * uniqueness and every sample index.
 */
package com.cyvitro.pocketrealms.snapshot;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Palette-compressed sampled voxel snapshot. */
public final class MiniatureSnapshot {
    public static final int SCHEMA_VERSION = 1;
    public static final String AIR = "minecraft:air";

    private final UUID displayId;
    private final UUID realmId;
    /**
     * Not final: after construction, only completeRevision changes it.
     */
    private long revision;
    private final int cellsX;
    private final int cellsY;
    private final int cellsZ;
    private final List<String> palette;
    /**
     * Reverse lookup from block ID to palette index, kept in step with palette by the constructor
     * and setSample.
     */
    private final Map<String, Integer> paletteIndex;
    private final int[] samples;

    public MiniatureSnapshot(UUID displayId, UUID realmId, long revision, int cellsX, int cellsY, int cellsZ) {
        // multiplyExact throws ArithmeticException on an overflowing cell count before any array
        // is allocated; a 4 by 4 by 4 grid gives 64 zero samples.
        this(displayId, realmId, revision, cellsX, cellsY, cellsZ,
                new ArrayList<>(List.of(AIR)), new int[Math.multiplyExact(Math.multiplyExact(cellsX, cellsY), cellsZ)]);
    }

    private MiniatureSnapshot(UUID displayId, UUID realmId, long revision, int cellsX, int cellsY, int cellsZ,
            List<String> palette, int[] samples) {
        if (displayId == null || realmId == null || revision < 0L
                || cellsX < 1 || cellsY < 1 || cellsZ < 1) {
            throw new IllegalArgumentException("Invalid snapshot identity or dimensions");
        }
        int expected = Math.multiplyExact(Math.multiplyExact(cellsX, cellsY), cellsZ);
        if (samples.length != expected || palette.isEmpty() || palette.size() > 65_536) {
            throw new IllegalArgumentException("Invalid snapshot palette or sample count");
        }
        this.displayId = displayId;
        this.realmId = realmId;
        this.revision = revision;
        this.cellsX = cellsX;
        this.cellsY = cellsY;
        this.cellsZ = cellsZ;
        // Palette and samples are copied, so a caller's own list or array can't change the
        // snapshot afterwards.
        this.palette = new ArrayList<>(palette);
        this.paletteIndex = new HashMap<>();
        for (int i = 0; i < palette.size(); i++) {
            // Blank or repeated IDs are rejected, so each block ID maps to exactly one index.
            if (palette.get(i).isBlank() || paletteIndex.putIfAbsent(palette.get(i), i) != null) {
                throw new IllegalArgumentException("Snapshot palette must contain unique block IDs");
            }
        }
        for (int sample : samples) {
            if (sample < 0 || sample >= palette.size()) {
                throw new IllegalArgumentException("Snapshot sample references an invalid palette entry");
            }
        }
        this.samples = samples.clone();
    }

    public UUID displayId() { return displayId; }
    public UUID realmId() { return realmId; }
    public long revision() { return revision; }
    public int cellsX() { return cellsX; }
    public int cellsY() { return cellsY; }
    public int cellsZ() { return cellsZ; }
    public int size() { return samples.length; }
    public List<String> palette() { return List.copyOf(palette); }
    public String sample(int index) { return palette.get(samples[index]); }
    public int paletteIndex(int index) { return samples[index]; }

    public static MiniatureSnapshot fromWire(UUID displayId, UUID realmId, long revision, int cellsX, int cellsY,
            int cellsZ, List<String> palette, int[] samples) {
        return new MiniatureSnapshot(displayId, realmId, revision, cellsX, cellsY, cellsZ, palette, samples);
    }

    public void setSample(int index, String blockId) {
        if (index < 0 || index >= samples.length || blockId == null || blockId.isBlank()) {
            throw new IllegalArgumentException("Invalid snapshot sample");
        }
        // With palette [air], setting stone appends it as index 1, and a later stone reuses index
        // 1. Entries are never removed, even when no sample uses them any more, and the palette
        // stops at 65,536 entries.
        Integer id = paletteIndex.get(blockId);
        if (id == null) {
            if (palette.size() >= 65_536) throw new IllegalStateException("Snapshot palette limit exceeded");
            id = palette.size();
            palette.add(blockId);
            paletteIndex.put(blockId, id);
        }
        samples[index] = id;
    }

    public void completeRevision(long revision) {
        // Equal revisions are rejected too, so each completed revision is strictly newer.
        if (revision <= this.revision) throw new IllegalArgumentException("Snapshot revision must increase");
        this.revision = revision;
    }

    public int checksum() {
        CRC32 crc = new CRC32();
        // A zero byte after each ID keeps boundaries in the checksum, so palettes ab, c and a, bc
        // hash differently.
        for (String value : palette) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            crc.update(bytes, 0, bytes.length);
            crc.update(0);
        }
        // CRC32.update(int) uses only the low eight bits, so these four calls feed each sample in
        // big-endian order.
        for (int sample : samples) {
            crc.update(sample >>> 24);
            crc.update(sample >>> 16);
            crc.update(sample >>> 8);
            crc.update(sample);
        }
        return (int) crc.getValue();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("SchemaVersion", SCHEMA_VERSION);
        tag.putUUID("DisplayId", displayId);
        tag.putUUID("RealmId", realmId);
        tag.putLong("Revision", revision);
        tag.putInt("CellsX", cellsX);
        tag.putInt("CellsY", cellsY);
        tag.putInt("CellsZ", cellsZ);
        ListTag values = new ListTag();
        palette.forEach(value -> values.add(StringTag.valueOf(value)));
        tag.put("Palette", values);
        tag.putIntArray("Samples", samples);
        // Recomputed on every save, so it covers the data exactly as written.
        tag.putInt("Checksum", checksum());
        return tag;
    }

    public static MiniatureSnapshot load(CompoundTag tag) {
        if (tag.getInt("SchemaVersion") != SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported miniature snapshot schema");
        }
        // getList returns an empty list if the palette was stored with another element type, and
        // the constructor then rejects the empty palette.
        ListTag values = tag.getList("Palette", Tag.TAG_STRING);
        List<String> palette = new ArrayList<>(values.size());
        for (int i = 0; i < values.size(); i++) palette.add(values.getString(i));
        MiniatureSnapshot snapshot = new MiniatureSnapshot(tag.getUUID("DisplayId"), tag.getUUID("RealmId"),
                tag.getLong("Revision"), tag.getInt("CellsX"), tag.getInt("CellsY"), tag.getInt("CellsZ"), palette,
                tag.getIntArray("Samples"));
        // Checked after construction, so structural errors surface first; any change to palette
        // order or sample values fails here.
        if (snapshot.checksum() != tag.getInt("Checksum")) {
            throw new IllegalArgumentException("Snapshot checksum mismatch");
        }
        return snapshot;
    }
}
