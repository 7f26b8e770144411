package com.cyvitro.pocketrealms.snapshot.network;

import com.cyvitro.pocketrealms.snapshot.SnapshotSamplingMode;

import java.util.UUID;

/**
 * Describes one snapshot transfer: whose snapshot it is, its revision and grid, the display's
 * scales, and the sizes and checksum the receiver checks the reassembled payload against. The
 * component order is the wire order of SnapshotPacketIO.
 */
public record SnapshotHeader(UUID realmId, UUID displayId, long revision, int formatVersion,
        int cellCountX, int cellCountY, int cellCountZ, int horizontalScale, int verticalScale,
        SnapshotSamplingMode samplingMode, int captureBoundsHash, int uncompressedBytes,
        int compressedBytes, int checksum) {
}
