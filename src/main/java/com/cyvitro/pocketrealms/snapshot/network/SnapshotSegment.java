package com.cyvitro.pocketrealms.snapshot.network;

import java.util.UUID;

/**
 * One slice of a compressed snapshot transfer. Every segment of a transfer carries the same
 * transfer id and header; the segment checksum is the CRC32 of this segment's payload.
 */
public record SnapshotSegment(UUID transferId, SnapshotHeader header, int segmentIndex, int segmentCount,
        int segmentChecksum, byte[] payload) {
}
