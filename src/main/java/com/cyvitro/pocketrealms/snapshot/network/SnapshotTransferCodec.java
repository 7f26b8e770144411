package com.cyvitro.pocketrealms.snapshot.network;

import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.snapshot.MiniatureDisplayRecord;
import com.cyvitro.pocketrealms.snapshot.MiniatureSnapshot;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Turns a snapshot into a header and a deflated payload, slices the payload into segments, and
 * rebuilds the snapshot from a reassembled payload.
 *
 * <p>The payload before compression is the palette size as an int, each palette entry as an int
 * byte length followed by its UTF-8 bytes, then one unsigned short palette index per cell in the
 * snapshot's own cell order. The cell counts, ids and revision travel in the header.
 */
public final class SnapshotTransferCodec {
    public static final int FORMAT_VERSION = 1;

    /** A header with the compressed payload it describes. */
    public record EncodedSnapshot(SnapshotHeader header, byte[] payload) {
    }

    public static EncodedSnapshot encode(MiniatureDisplayRecord display, MiniatureSnapshot snapshot) {
        byte[] raw = writePayload(snapshot);
        byte[] compressed = deflate(raw);
        SnapshotHeader header = new SnapshotHeader(snapshot.realmId(), snapshot.displayId(), snapshot.revision(),
                FORMAT_VERSION, snapshot.cellsX(), snapshot.cellsY(), snapshot.cellsZ(),
                display.horizontalScale(), display.verticalScale(), display.samplingMode(),
                boundsHash(display.captureBounds()), raw.length, compressed.length, snapshot.checksum());
        return new EncodedSnapshot(header, compressed);
    }

    /**
     * Slices the payload into pieces of at most maxPayload bytes. An empty payload still gives one
     * (empty) segment, so every transfer has at least one.
     */
    public static List<SnapshotSegment> segment(EncodedSnapshot encoded, UUID transferId, int maxPayload) {
        if (maxPayload < 1) {
            throw new IllegalArgumentException("Segment payload size must be positive");
        }
        byte[] payload = encoded.payload();
        int count = Math.max(1, (payload.length + maxPayload - 1) / maxPayload);
        List<SnapshotSegment> segments = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int start = index * maxPayload;
            byte[] slice = Arrays.copyOfRange(payload, start, Math.min(payload.length, start + maxPayload));
            segments.add(new SnapshotSegment(transferId, encoded.header(), index, count, checksum(slice), slice));
        }
        return segments;
    }

    /**
     * Rebuilds the snapshot from its header and the reassembled compressed payload. Any size,
     * format or content defect throws IllegalArgumentException.
     */
    public static MiniatureSnapshot decode(SnapshotHeader header, byte[] compressed) {
        if (header.formatVersion() != FORMAT_VERSION) {
            throw new IllegalArgumentException("Unsupported snapshot transfer format");
        }
        if (compressed.length != header.compressedBytes() || header.uncompressedBytes() < 0) {
            throw new IllegalArgumentException("Snapshot payload size mismatch");
        }
        int cells = Math.multiplyExact(Math.multiplyExact(header.cellCountX(), header.cellCountY()), header.cellCountZ());
        ByteBuffer raw = ByteBuffer.wrap(inflate(compressed, header.uncompressedBytes()));
        try {
            int paletteSize = raw.getInt();
            // Each entry takes at least its four-byte length, which bounds the list before it is
            // allocated.
            if (paletteSize < 1 || paletteSize > 65_536 || paletteSize > raw.remaining() / 4) {
                throw new IllegalArgumentException("Invalid snapshot palette size");
            }
            List<String> palette = new ArrayList<>(paletteSize);
            for (int i = 0; i < paletteSize; i++) {
                int length = raw.getInt();
                if (length < 0 || length > raw.remaining()) {
                    throw new IllegalArgumentException("Invalid snapshot palette entry");
                }
                byte[] bytes = new byte[length];
                raw.get(bytes);
                palette.add(new String(bytes, StandardCharsets.UTF_8));
            }
            if (raw.remaining() != cells * 2L) {
                throw new IllegalArgumentException("Snapshot sample count mismatch");
            }
            int[] samples = new int[cells];
            for (int i = 0; i < cells; i++) {
                samples[i] = Short.toUnsignedInt(raw.getShort());
            }
            return MiniatureSnapshot.fromWire(header.displayId(), header.realmId(), header.revision(),
                    header.cellCountX(), header.cellCountY(), header.cellCountZ(), palette, samples);
        } catch (BufferUnderflowException exception) {
            throw new IllegalArgumentException("Truncated snapshot payload", exception);
        }
    }

    static int checksum(byte[] payload) {
        CRC32 crc = new CRC32();
        crc.update(payload, 0, payload.length);
        return (int) crc.getValue();
    }

    private static byte[] writePayload(MiniatureSnapshot snapshot) {
        List<String> palette = snapshot.palette();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(palette.size() * 32 + snapshot.size() * 2);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(palette.size());
            for (String entry : palette) {
                byte[] encoded = entry.getBytes(StandardCharsets.UTF_8);
                out.writeInt(encoded.length);
                out.write(encoded);
            }
            // The palette holds at most 65,536 entries, so every index fits an unsigned short.
            for (int i = 0; i < snapshot.size(); i++) {
                out.writeShort(snapshot.paletteIndex(i));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return bytes.toByteArray();
    }

    private static byte[] deflate(byte[] raw) {
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, raw.length / 4));
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /** Inflates exactly expected bytes; a stream that ends early, runs long or is corrupt throws. */
    private static byte[] inflate(byte[] compressed, int expected) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            byte[] raw = new byte[expected];
            int length = 0;
            while (length < expected && !inflater.finished()) {
                int read = inflater.inflate(raw, length, expected - length);
                if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                length += read;
            }
            if (length != expected) {
                throw new IllegalArgumentException("Snapshot payload is shorter than its header states");
            }
            // Anything still inflating past the expected size means the header undercounts.
            if (!inflater.finished() && (inflater.inflate(new byte[1]) > 0 || !inflater.finished())) {
                throw new IllegalArgumentException("Snapshot payload does not end where its header states");
            }
            if (inflater.getRemaining() != 0) {
                throw new IllegalArgumentException("Trailing bytes after the snapshot payload");
            }
            return raw;
        } catch (DataFormatException exception) {
            throw new IllegalArgumentException("Corrupt snapshot payload", exception);
        } finally {
            inflater.end();
        }
    }

    /** A stable hash of the capture bounds, the same on server and client. */
    private static int boundsHash(RealmBounds bounds) {
        return Arrays.hashCode(new int[] {bounds.minX(), bounds.minY(), bounds.minZ(),
            bounds.maxX(), bounds.maxY(), bounds.maxZ()});
    }

    private SnapshotTransferCodec() {
    }
}
