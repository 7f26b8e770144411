package com.cyvitro.pocketrealms.snapshot.network;

import com.cyvitro.pocketrealms.snapshot.MiniatureSnapshot;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Reassembles snapshot transfers from their segments, which may arrive in any order. A transfer
 * completes when its last missing segment arrives; it is then decoded and checked against its
 * header. Any defect drops the transfer and gives empty, never a throw.
 */
public final class IncomingSnapshotTransfers {
    private final int maxBytes;
    private final int maxTransfers;
    private final long timeoutMillis;
    /** Insertion order, so the first entry is the oldest transfer. */
    private final Map<UUID, Transfer> transfers = new LinkedHashMap<>();
    private long bufferedBytes;

    /**
     * maxBytes caps both the sizes a header may declare and the payload bytes buffered across all
     * open transfers; maxTransfers caps the open transfers, evicting the oldest; a transfer with no
     * new segment for timeoutMillis is dropped.
     */
    public IncomingSnapshotTransfers(int maxBytes, int maxTransfers, long timeoutMillis) {
        if (maxBytes < 1 || maxTransfers < 1 || timeoutMillis < 1L) {
            throw new IllegalArgumentException("Transfer limits must be positive");
        }
        this.maxBytes = maxBytes;
        this.maxTransfers = maxTransfers;
        this.timeoutMillis = timeoutMillis;
    }

    public synchronized Optional<MiniatureSnapshot> accept(SnapshotSegment segment, long nowMillis) {
        expire(nowMillis);
        if (segment == null || segment.transferId() == null) {
            return Optional.empty();
        }
        SnapshotHeader header = segment.header();
        if (header == null || segment.payload() == null || segment.segmentCount() < 1
                || segment.segmentIndex() < 0 || segment.segmentIndex() >= segment.segmentCount()
                || header.compressedBytes() < 0 || header.compressedBytes() > maxBytes
                || header.uncompressedBytes() < 0 || header.uncompressedBytes() > maxBytes
                || segment.segmentCount() > Math.max(1, header.compressedBytes())
                || SnapshotTransferCodec.checksum(segment.payload()) != segment.segmentChecksum()) {
            // A transfer with a defective segment can never complete.
            drop(segment.transferId());
            return Optional.empty();
        }

        Transfer transfer = transfers.get(segment.transferId());
        if (transfer == null) {
            if (transfers.size() >= maxTransfers) {
                drop(transfers.keySet().iterator().next());
            }
            transfer = new Transfer(header, segment.segmentCount());
            transfers.put(segment.transferId(), transfer);
        } else if (!transfer.header.equals(header) || transfer.parts.length != segment.segmentCount()) {
            drop(segment.transferId());
            return Optional.empty();
        }
        transfer.updatedAt = nowMillis;
        if (transfer.parts[segment.segmentIndex()] != null) {
            // A duplicate changes nothing.
            return Optional.empty();
        }
        int length = segment.payload().length;
        if (transfer.bytes + length > header.compressedBytes() || bufferedBytes + length > maxBytes) {
            drop(segment.transferId());
            return Optional.empty();
        }
        transfer.parts[segment.segmentIndex()] = segment.payload();
        transfer.bytes += length;
        transfer.received++;
        bufferedBytes += length;
        if (transfer.received < transfer.parts.length) {
            return Optional.empty();
        }

        drop(segment.transferId());
        if (transfer.bytes != header.compressedBytes()) {
            return Optional.empty();
        }
        byte[] payload = new byte[transfer.bytes];
        int offset = 0;
        for (byte[] part : transfer.parts) {
            System.arraycopy(part, 0, payload, offset, part.length);
            offset += part.length;
        }
        try {
            MiniatureSnapshot snapshot = SnapshotTransferCodec.decode(header, payload);
            return snapshot.checksum() == header.checksum() ? Optional.of(snapshot) : Optional.empty();
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
    }

    private void expire(long nowMillis) {
        Iterator<Transfer> iterator = transfers.values().iterator();
        while (iterator.hasNext()) {
            Transfer transfer = iterator.next();
            if (nowMillis - transfer.updatedAt > timeoutMillis) {
                bufferedBytes -= transfer.bytes;
                iterator.remove();
            }
        }
    }

    private void drop(UUID transferId) {
        Transfer transfer = transfers.remove(transferId);
        if (transfer != null) {
            bufferedBytes -= transfer.bytes;
        }
    }

    private static final class Transfer {
        private final SnapshotHeader header;
        private final byte[][] parts;
        private int received;
        private int bytes;
        private long updatedAt;

        private Transfer(SnapshotHeader header, int segmentCount) {
            this.header = header;
            this.parts = new byte[segmentCount][];
        }
    }
}
