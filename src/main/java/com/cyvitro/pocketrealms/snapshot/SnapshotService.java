/*
 * Manages miniature realm displays. Placing a projector first previews and then creates a default
 * 1:1 capture of the area around the realm's core. A client packet can later move that capture to
 * a chunk-aligned box inside the realm's allocation. A per-tick loop samples block states into
 * snapshots within configured budgets. State is split between SnapshotSavedData and
 * PocketRealmSavedData and must stay in step: creation registers a display in both, removal clears
 * both, and each finished revision is copied to the realm record and announced to clients.
 */
package com.cyvitro.pocketrealms.snapshot;

import com.cyvitro.pocketrealms.config.PocketRealmsServerConfig;
import com.cyvitro.pocketrealms.network.packet.ServerboundProjectorConfigurationPacket;
import com.cyvitro.pocketrealms.permission.RealmAction;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.snapshot.block.MiniatureProjectorBlockEntity;
import com.cyvitro.pocketrealms.snapshot.network.SnapshotTransferService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class SnapshotService {
    /**
     * Runs the same checks as createDefaultDisplay but stores nothing. A throwaway record with a
     * random id exists only to ask the saved data whether the reservation is free. The resulting
     * dimensions and validity go to the projector. Early rejections return false without touching
     * the projector.
     */
    public static boolean prepareDefaultPreview(
            ServerPlayer player,
            ServerLevel level,
            BlockPos pos,
            Direction facing,
            UUID realmId,
            MiniatureProjectorBlockEntity projector
    ) {
        MinecraftServer server = player.getServer();
        // A projector already bound to a display has nothing left to preview, and without a server
        // there is no saved data to consult.
        if (server == null || projector.displayId() != null) return false;
        PocketRealmRecord realm = PocketRealmSavedData.get(server).getRealm(realmId).orElse(null);
        if (realm == null || !realm.permissions().allows(
                player.getUUID(), RealmAction.MANAGE_MINIATURES, null,
                player.hasPermissions(2), false, false, false)) {
            return false;
        }
        // The capture is centred on the core position from the arrival data, so a realm without it
        // cannot get a default display.
        if (realm.arrivalData().isEmpty()) return false;
        MiniatureScalePreset preset = MiniatureScalePreset.CUSTOM;
        BlockPos center = realm.arrivalData().orElseThrow().corePosition();
        ServerLevel pocketLevel = server.getLevel(PocketRealmDimensions.POCKET_SPACE);
        // The pocket dimension's build limits clamp the capture vertically, so the level must be
        // loaded.
        if (pocketLevel == null) return false;
        RealmBounds bounds = SnapshotGeometry.coreCaptureBounds(
                center, center.getY(),
                pocketLevel.getMinBuildHeight(), pocketLevel.getMaxBuildHeight()
        );
        // With the scale argument 1, each cell is a single block, so these are the preview's block
        // dimensions along each axis.
        int width = SnapshotGeometry.cellCountX(bounds, 1);
        int height = SnapshotGeometry.cellCountY(bounds, 1);
        int depth = SnapshotGeometry.cellCountZ(bounds, 1);
        // The return value is ignored; the call is made only for the check it performs against the
        // limit from exactCaptureCellLimit.
        SnapshotGeometry.checkedCellCount(
                bounds, 1, 1, exactCaptureCellLimit(bounds)
        );
        RealmBounds reserved = SnapshotGeometry.tabletopReservation(pos);
        // This candidate has revision 0 and a fresh random id that is never saved; it only feeds
        // reservationAvailable below.
        MiniatureDisplayRecord candidate = new MiniatureDisplayRecord(
                UUID.randomUUID(), realmId, level.dimension().location(), pos, bounds, reserved, preset,
                1, 1, MiniatureCaptureMode.CORE_7X7_CHUNKS,
                CaptureAlignmentMode.SCALE_CELL, MiniatureDisplayMode.TABLETOP,
                SnapshotRefreshMode.LIVE_INCREMENTAL, SnapshotSamplingMode.EXACT_BLOCK_STATES, 0L
        );
        // The world blocks are checked first, so the saved-data lookup is skipped when the
        // tabletop space is already obstructed.
        boolean valid = reservationIsClear(level, reserved)
                && SnapshotSavedData.get(server).reservationAvailable(candidate);
        projector.setPreview(realmId, width, height, depth, valid);
        return valid;
    }

    /**
     * Repeats the preview checks, then commits in order: saved display, realm link, projector
     * binding. The projector is bound last, so any earlier rejection leaves it unbound and the
     * player can try again.
     */
    public static boolean createDefaultDisplay(
            ServerPlayer player,
            ServerLevel level,
            BlockPos pos,
            Direction facing,
            UUID realmId,
            MiniatureProjectorBlockEntity projector
    ) {
        MinecraftServer server = player.getServer();
        if (server == null || projector.displayId() != null) return false;
        PocketRealmRecord realm = PocketRealmSavedData.get(server).getRealm(realmId).orElse(null);
        if (realm == null || !realm.permissions().allows(
                player.getUUID(), RealmAction.MANAGE_MINIATURES, null,
                player.hasPermissions(2), false, false, false)) {
            return false;
        }
        if (realm.arrivalData().isEmpty()) return false;
        MiniatureScalePreset preset = MiniatureScalePreset.CUSTOM;
        BlockPos center = realm.arrivalData().orElseThrow().corePosition();
        ServerLevel pocketLevel = server.getLevel(PocketRealmDimensions.POCKET_SPACE);
        if (pocketLevel == null) return false;
        RealmBounds bounds = SnapshotGeometry.coreCaptureBounds(
                center, center.getY(),
                pocketLevel.getMinBuildHeight(), pocketLevel.getMaxBuildHeight()
        );
        SnapshotGeometry.checkedCellCount(
                bounds, 1, 1, exactCaptureCellLimit(bounds)
        );
        RealmBounds reserved = SnapshotGeometry.tabletopReservation(pos);
        if (!reservationIsClear(level, reserved)) return false;
        UUID displayId = UUID.randomUUID();
        MiniatureDisplayRecord display = new MiniatureDisplayRecord(
                displayId, realmId, level.dimension().location(), pos, bounds, reserved,
                preset, 1, 1,
                MiniatureCaptureMode.CORE_7X7_CHUNKS, CaptureAlignmentMode.SCALE_CELL,
                MiniatureDisplayMode.TABLETOP, SnapshotRefreshMode.LIVE_INCREMENTAL,
                SnapshotSamplingMode.EXACT_BLOCK_STATES, 0L
        );
        SnapshotSavedData snapshotData = SnapshotSavedData.get(server);
        // Rechecked at commit time because another display may have claimed the space since the
        // preview.
        if (!snapshotData.reservationAvailable(display)) return false;
        snapshotData.addDisplay(display, exactCaptureCellLimit(bounds));
        // The realm keeps its own list of display ids; removeDisplay undoes this link.
        PocketRealmSavedData.get(server).addMiniatureDisplay(realmId, displayId);
        projector.initialize(displayId, realmId);
        return true;
    }

    /**
     * Checks reach, the bound display, permission, the diameter and placement inside the realm. It
     * then replaces the record with a CUSTOM_BOX capture, keeping the id, projector position,
     * reservation, modes and revision.
     */
    public static void updateProjectorConfiguration(
            ServerPlayer player,
            ServerboundProjectorConfigurationPacket packet
    ) {
        MinecraftServer server = player.getServer();
        // 64.0 is a squared distance, so the player must be within 8 blocks of the projector
        // block's centre.
        if (server == null || player.distanceToSqr(
                packet.projectorPosition().getX() + 0.5,
                packet.projectorPosition().getY() + 0.5,
                packet.projectorPosition().getZ() + 0.5) > 64.0) {
            return;
        }
        if (!(player.level().getBlockEntity(packet.projectorPosition())
                instanceof MiniatureProjectorBlockEntity projector)) {
            return;
        }
        // The packet's display id must match the projector's own, so this projector cannot be used
        // to edit some other display.
        if (!packet.displayId().equals(projector.displayId()) || projector.realmId() == null) return;
        SnapshotSavedData data = SnapshotSavedData.get(server);
        MiniatureDisplayRecord current = data.display(packet.displayId()).orElse(null);
        PocketRealmRecord realm = PocketRealmSavedData.get(server).getRealm(projector.realmId()).orElse(null);
        if (current == null || realm == null || !realm.permissions().allows(
                player.getUUID(), RealmAction.MANAGE_MINIATURES, null,
                player.hasPermissions(2), false, false, false)) {
            return;
        }
        // Only odd diameters from 1 to 7 chunks keep the capture centred on a chunk.
        int diameter = packet.chunkDiameter();
        // For example, 4 fails the parity test (4 & 1 == 0), 5 passes, and 9 exceeds the upper
        // bound.
        if (diameter < 1 || diameter > SnapshotGeometry.CAPTURE_CHUNK_DIAMETER || (diameter & 1) == 0) {
            player.displayClientMessage(
                    Component.translatable("message.pocketrealms.projector.invalid_configuration"),
                    true
            );
            return;
        }
        // Only the horizontal extent changes; the vertical range is taken from the current
        // capture.
        RealmBounds bounds = SnapshotGeometry.chunkCaptureBounds(
                packet.centerX(), packet.centerZ(), diameter,
                current.captureBounds().minY(), current.captureBounds().maxY()
        );
        RealmBounds allocation = realm.allocationBounds();
        // Only the minimum and maximum corners of the new box are tested against the allocation.
        boolean insideAllocation = allocation.contains(bounds.minX(), bounds.minY(), bounds.minZ())
                && allocation.contains(bounds.maxX(), bounds.maxY(), bounds.maxZ());
        // The capture's minY is clamped into the build bounds' vertical range, so only X and Z
        // decide this test. For example, a capture minY of -64 with build minY 0 is tested at y 0.
        boolean centerInsideRealm = realm.buildBounds().contains(
                packet.centerX(),
                Math.max(realm.buildBounds().minY(), Math.min(realm.buildBounds().maxY(), current.captureBounds().minY())),
                packet.centerZ()
        );
        if (!insideAllocation || !centerInsideRealm) {
            player.displayClientMessage(
                    Component.translatable("message.pocketrealms.projector.outside_realm"),
                    true
            );
            return;
        }
        // Scale returns to 1 and sampling to exact block states; the existing revision number is
        // carried over.
        MiniatureDisplayRecord updated = new MiniatureDisplayRecord(
                current.displayId(),
                current.realmId(),
                current.dimension(),
                current.projectorPosition(),
                bounds,
                current.reservedDisplayBounds(),
                MiniatureScalePreset.CUSTOM,
                1,
                1,
                MiniatureCaptureMode.CUSTOM_BOX,
                current.alignmentMode(),
                current.displayMode(),
                current.refreshMode(),
                SnapshotSamplingMode.EXACT_BLOCK_STATES,
                current.snapshotRevision()
        );
        data.reconfigureDisplay(updated, exactCaptureCellLimit(bounds));
        // Render toggles are stored on the block entity, not in the display record.
        projector.setRenderOptions(
                packet.showEntities(), packet.showBlockEntities(), packet.showFluids()
        );
        player.displayClientMessage(
                Component.translatable("message.pocketrealms.projector.updated"),
                true
        );
    }

    /**
     * The snapshot data is cleared even when realmId is null or the realm no longer exists; only
     * the realm-side link depends on the realm being present.
     */
    public static void removeDisplay(MinecraftServer server, UUID displayId, UUID realmId) {
        SnapshotSavedData.get(server).removeDisplay(displayId);
        if (realmId != null && PocketRealmSavedData.get(server).getRealm(realmId).isPresent()) {
            PocketRealmSavedData.get(server).removeMiniatureDisplay(realmId, displayId);
        }
    }

    /**
     * One block-lookup budget is shared across jobs in the order activeJobs returns them. For
     * example, with 500 lookups, a job using 300 leaves 200 for the next. A job whose display or
     * snapshot is missing still counts toward the job limit.
     */
    public static void tick(MinecraftServer server) {
        ServerLevel level = server.getLevel(PocketRealmDimensions.POCKET_SPACE);
        if (level == null) return;
        SnapshotSavedData data = SnapshotSavedData.get(server);
        // Migration runs every tick before any sampling, so jobs work with corrected records.
        migrateLegacyDisplays(server, level, data);
        int blocks = PocketRealmsServerConfig.SNAPSHOT_BLOCKS_PER_TICK.get();
        int jobsReached = 0;
        for (SnapshotJob job : data.activeJobs()) {
            if (blocks <= 0
                    || jobsReached++ >= PocketRealmsServerConfig.MAXIMUM_SNAPSHOT_JOBS.get()) break;
            MiniatureDisplayRecord display = data.display(job.displayId()).orElse(null);
            MiniatureSnapshot snapshot = data.snapshot(job.displayId()).orElse(null);
            if (display == null || snapshot == null) continue;
            // process stops at the budget it is given, so blocks never drops below zero.
            blocks -= process(level, display, snapshot, job, blocks);
            if (job.isEmpty()) {
                // completeRevision changes the stored record, so it is read again to get the new
                // revision number for the realm and the clients.
                data.completeRevision(display.displayId());
                MiniatureDisplayRecord completed = data.display(display.displayId()).orElseThrow();
                PocketRealmSavedData.get(server).setSnapshotRevision(display.realmId(), completed.snapshotRevision());
                SnapshotTransferService.notifyRevision(server, completed);
            } else {
                // Partial progress is marked dirty so the job can resume after a save.
                data.changed();
            }
        }
    }

    // Displays that are not exact 1:1 captures of a supported area are reset to the default core capture.
    private static void migrateLegacyDisplays(
            MinecraftServer server,
            ServerLevel level,
            SnapshotSavedData data
    ) {
        // Displays whose realm or core position is gone are left as they are. The rest are rebuilt
        // around the core with revision 0, keeping only their id, dimension, projector position
        // and refresh mode.
        for (MiniatureDisplayRecord display : data.displays()) {
            PocketRealmRecord realm = PocketRealmSavedData.get(server).getRealm(display.realmId()).orElse(null);
            if (realm == null || realm.arrivalData().isEmpty()) continue;
            BlockPos center = realm.arrivalData().orElseThrow().corePosition();
            RealmBounds bounds = SnapshotGeometry.coreCaptureBounds(
                    center, center.getY(),
                    level.getMinBuildHeight(), level.getMaxBuildHeight()
            );
            boolean exact = display.samplingMode() == SnapshotSamplingMode.EXACT_BLOCK_STATES
                    && display.horizontalScale() == 1 && display.verticalScale() == 1;
            boolean supportedConfiguredArea =
                    display.captureMode() == MiniatureCaptureMode.CORE_7X7_CHUNKS
                            || display.captureMode() == MiniatureCaptureMode.CUSTOM_BOX;
            // Exact 1:1 CUSTOM_BOX captures survive, so a configured box is not reset to the core
            // area.
            if (exact && supportedConfiguredArea) continue;
            MiniatureDisplayRecord migrated = new MiniatureDisplayRecord(
                    display.displayId(), display.realmId(), display.dimension(),
                    display.projectorPosition(), bounds,
                    SnapshotGeometry.tabletopReservation(display.projectorPosition()),
                    MiniatureScalePreset.CUSTOM, 1, 1,
                    MiniatureCaptureMode.CORE_7X7_CHUNKS, CaptureAlignmentMode.SCALE_CELL,
                    MiniatureDisplayMode.TABLETOP, display.refreshMode(),
                    SnapshotSamplingMode.EXACT_BLOCK_STATES, 0L
            );
            data.reconfigureDisplay(migrated, exactCaptureCellLimit(bounds));
        }
    }

    /**
     * Derives the cell limit for 1:1 scale from the configured maximum, and is used both when
     * checking and when storing a display.
     */
    private static int exactCaptureCellLimit(RealmBounds bounds) {
        return SnapshotGeometry.exactCaptureCellLimit(
                bounds, 1, 1, PocketRealmsServerConfig.MAXIMUM_SNAPSHOT_CELLS.get()
        );
    }

    /**
     * Samples cells using state kept in the job, so a cell cut off by the budget resumes at its
     * saved offset on a later tick. Each cell records the block its job reports as dominant, and
     * the return value is the number of lookups spent.
     */
    static int process(
            ServerLevel level,
            MiniatureDisplayRecord display,
            MiniatureSnapshot snapshot,
            SnapshotJob job,
            int maximumLookups
    ) {
        int lookups = 0;
        while (lookups < maximumLookups && job.beginNext() >= 0) {
            int cell = job.activeCell();
            RealmBounds bounds = SnapshotGeometry.cellBounds(
                    display.captureBounds(), display.horizontalScale(),
                    display.verticalScale(), cell
            );
            int stride = job.activeStride(SnapshotGeometry.sampleStride(
                    bounds, PocketRealmsServerConfig.SNAPSHOT_SAMPLES_PER_CELL.get()
            ));
            // Samples are spaced stride blocks apart starting at the minimum, so a width of 16
            // with stride 3 gives 6 samples, at offsets 0, 3, ..., 15.
            int sampleWidth = SnapshotGeometry.divideRoundUp(bounds.width(), stride);
            int sampleHeight = SnapshotGeometry.divideRoundUp(
                    bounds.maxY() - bounds.minY() + 1, stride
            );
            int totalSamples = SnapshotGeometry.sampleCount(bounds, stride);
            while (lookups < maximumLookups && job.activeOffset() < totalSamples) {
                int sampleIndex = job.activeOffset();
                // X varies fastest, then Y, then Z. For example, with sampleWidth 4, sampleHeight
                // 3 and stride 2, index 17 gives x = (17 % 4) * 2 = 2, y = (4 % 3) * 2 = 2 and z =
                // (17 / 12) * 2 = 2.
                int x = sampleIndex % sampleWidth * stride;
                int y = sampleIndex / sampleWidth % sampleHeight * stride;
                int z = sampleIndex / (sampleWidth * sampleHeight) * stride;
                var state = level.getBlockState(
                        new BlockPos(bounds.minX() + x, bounds.minY() + y, bounds.minZ() + z)
                );
                String blockId = SnapshotBlockStateCodec.encode(state);
                job.observe(blockId);
                lookups++;
            }
            // A cell is written only after all of its samples are read; otherwise the job keeps
            // its offset for the next call.
            if (job.activeOffset() == totalSamples) {
                snapshot.setSample(cell, job.dominantBlock());
                job.finishActive();
            }
        }
        return lookups;
    }

    /**
     * Each block in the reserved box must be replaceable; the first one that is not ends the scan
     * with false.
     */
    private static boolean reservationIsClear(ServerLevel level, RealmBounds reserved) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = reserved.minY(); y <= reserved.maxY(); y++) {
            for (int z = reserved.minZ(); z <= reserved.maxZ(); z++) {
                for (int x = reserved.minX(); x <= reserved.maxX(); x++) {
                    pos.set(x, y, z);
                    if (!level.getBlockState(pos).canBeReplaced()) return false;
                }
            }
        }
        return true;
    }

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private SnapshotService() {
    }
}
