/*
 * Holds one projector's complete configuration and converts it to and from NBT. The constructor
 * checks every field, so an incomplete or inconsistent record can't exist. save always writes the
 * current schema. load accepts schemas 1 to 3, fills in the fields that older schemas lack, and
 * passes everything through the same constructor, so loaded data meets the same rules as new data.
 * withRevision is the only way to get a changed record: it returns a copy with a new snapshot
 * revision.
 */
package com.cyvitro.pocketrealms.snapshot;

import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Immutable projector configuration and its version-gated persistence codec. */
public record MiniatureDisplayRecord(UUID displayId, UUID realmId, ResourceLocation dimension,
        BlockPos projectorPosition, RealmBounds captureBounds, RealmBounds reservedDisplayBounds,
        MiniatureScalePreset scalePreset, int horizontalScale, int verticalScale,
        MiniatureCaptureMode captureMode, CaptureAlignmentMode alignmentMode,
        MiniatureDisplayMode displayMode, SnapshotRefreshMode refreshMode,
        SnapshotSamplingMode samplingMode, long snapshotRevision) {
    /**
     * Raising this needs a matching fallback in load for tags written under the older number, as
     * schemas 1 and 2 have.
     */
    public static final int SCHEMA_VERSION = 3;

    public MiniatureDisplayRecord {
        if (displayId == null || realmId == null || dimension == null || projectorPosition == null
                || captureBounds == null || reservedDisplayBounds == null || scalePreset == null
                || captureMode == null || alignmentMode == null || displayMode == null
                || refreshMode == null || samplingMode == null) {
            throw new IllegalArgumentException("Display configuration must be complete");
        }
        // Named presets must match their own divisors, and every preset keeps both divisors within
        // 1 to 256.
        scalePreset.validate(horizontalScale, verticalScale);
        if (snapshotRevision < 0L) {
            throw new IllegalArgumentException("Snapshot revision cannot be negative");
        }
        // A tabletop display's reservation must equal the one SnapshotGeometry.tabletopReservation
        // computes for its projector position; other modes may reserve any bounds.
        if (displayMode == MiniatureDisplayMode.TABLETOP
                && !reservedDisplayBounds.equals(SnapshotGeometry.tabletopReservation(projectorPosition))) {
            throw new IllegalArgumentException("Tabletop display must reserve the three-block projection volume above its projector");
        }
    }

    public MiniatureDisplayRecord withRevision(long revision) {
        // Goes through the constructor, so a negative revision is still rejected and the other
        // fields are checked again.
        return new MiniatureDisplayRecord(displayId, realmId, dimension, projectorPosition,
                captureBounds, reservedDisplayBounds, scalePreset, horizontalScale, verticalScale, captureMode,
                alignmentMode, displayMode, refreshMode, samplingMode, revision);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("SchemaVersion", SCHEMA_VERSION);
        tag.putUUID("DisplayId", displayId);
        tag.putUUID("RealmId", realmId);
        tag.putString("Dimension", dimension.toString());
        // Packed into one long by BlockPos.asLong and unpacked by BlockPos.of in load.
        tag.putLong("ProjectorPosition", projectorPosition.asLong());
        tag.put("CaptureBounds", saveBounds(captureBounds));
        tag.put("ReservedBounds", saveBounds(reservedDisplayBounds));
        // Enums are stored by constant name; renaming a constant makes valueOf throw when older
        // tags load.
        tag.putString("ScalePreset", scalePreset.name());
        tag.putInt("HorizontalScale", horizontalScale);
        tag.putInt("VerticalScale", verticalScale);
        tag.putString("CaptureMode", captureMode.name());
        tag.putString("AlignmentMode", alignmentMode.name());
        tag.putString("DisplayMode", displayMode.name());
        tag.putString("RefreshMode", refreshMode.name());
        tag.putString("SamplingMode", samplingMode.name());
        tag.putLong("SnapshotRevision", snapshotRevision);
        return tag;
    }

    public static MiniatureDisplayRecord load(CompoundTag tag) {
        // A missing key reads as 0 and is rejected, as is any schema newer than this class writes.
        int schema = tag.getInt("SchemaVersion");
        if (schema < 1 || schema > SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported miniature display schema");
        }
        ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("Dimension"));
        if (dimension == null) {
            throw new IllegalArgumentException("Invalid display dimension");
        }
        BlockPos projectorPosition = BlockPos.of(tag.getLong("ProjectorPosition"));
        // Schemas 1 and 2 stored no reservation, so it is rebuilt as the tabletop reservation
        // whatever the display mode; for schema 1, which loads as tabletop, this also passes the
        // constructor's check.
        RealmBounds reservedBounds = schema < 3
                ? SnapshotGeometry.tabletopReservation(projectorPosition)
                : loadBounds(tag.getCompound("ReservedBounds"));
        // Schema 1 stores no display mode, so such displays load as tabletop.
        MiniatureDisplayMode displayMode = schema == 1
                ? MiniatureDisplayMode.TABLETOP
                : MiniatureDisplayMode.valueOf(tag.getString("DisplayMode"));
        return new MiniatureDisplayRecord(tag.getUUID("DisplayId"), tag.getUUID("RealmId"), dimension, projectorPosition,
                loadBounds(tag.getCompound("CaptureBounds")), reservedBounds,
                MiniatureScalePreset.valueOf(tag.getString("ScalePreset")),
                tag.getInt("HorizontalScale"), tag.getInt("VerticalScale"),
                MiniatureCaptureMode.valueOf(tag.getString("CaptureMode")),
                CaptureAlignmentMode.valueOf(tag.getString("AlignmentMode")), displayMode,
                SnapshotRefreshMode.valueOf(tag.getString("RefreshMode")),
                SnapshotSamplingMode.valueOf(tag.getString("SamplingMode")),
                tag.getLong("SnapshotRevision"));
    }

    /**
     * Writes the six corner coordinates under fixed keys that loadBounds reads back, so the two
     * methods must change together.
     */
    static CompoundTag saveBounds(RealmBounds bounds) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("MinX", bounds.minX());
        tag.putInt("MinY", bounds.minY());
        tag.putInt("MinZ", bounds.minZ());
        tag.putInt("MaxX", bounds.maxX());
        tag.putInt("MaxY", bounds.maxY());
        tag.putInt("MaxZ", bounds.maxZ());
        return tag;
    }

    static RealmBounds loadBounds(CompoundTag tag) {
        return new RealmBounds(tag.getInt("MinX"), tag.getInt("MinY"), tag.getInt("MinZ"),
                tag.getInt("MaxX"), tag.getInt("MaxY"), tag.getInt("MaxZ"));
    }
}
