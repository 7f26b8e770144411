/*
 * Sends a miniature snapshot through the whole transfer path and checks what comes out.
 * SnapshotTransferCodec.encode turns a display record and a snapshot into a header plus payload.
 * segment splits that under one transfer id, and each segment goes through the clientbound
 * packet's encoder and decoder over a Netty buffer. IncomingSnapshotTransfers reassembles the
 * segments and gives a snapshot only when a transfer's last missing segment arrives and its checks
 * pass. A flipped payload byte, a segment arriving too late, or a header checksum that disagrees
 * must each leave it empty.
 */
package com.cyvitro.pocketrealms.snapshot.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvitro.pocketrealms.network.packet.ClientboundSnapshotSegmentPacket;
import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;
import com.cyvitro.pocketrealms.snapshot.CaptureAlignmentMode;
import com.cyvitro.pocketrealms.snapshot.MiniatureCaptureMode;
import com.cyvitro.pocketrealms.snapshot.MiniatureDisplayMode;
import com.cyvitro.pocketrealms.snapshot.MiniatureDisplayRecord;
import com.cyvitro.pocketrealms.snapshot.MiniatureScalePreset;
import com.cyvitro.pocketrealms.snapshot.MiniatureSnapshot;
import com.cyvitro.pocketrealms.snapshot.SnapshotRefreshMode;
import com.cyvitro.pocketrealms.snapshot.SnapshotSamplingMode;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class SnapshotTransferRoundTripTest {
    private static final UUID DISPLAY = UUID.randomUUID();
    private static final UUID REALM = UUID.randomUUID();
    /**
     * Spans 128 x 64 x 128 blocks, used as both bounds of the display record; at the 2 x 2 scale
     * in display(), 128 / 2 = 64 and 64 / 2 = 32 line up with the snapshot's 64 x 32 x 64 cells.
     */
    private static final RealmBounds BOUNDS = new RealmBounds(0, 0, 0, 127, 63, 127);

    @Test
    void shuffledSegmentsThroughThePacketsComeBackEqual() {
        MiniatureSnapshot snapshot = snapshot();
        List<SnapshotSegment> segments = throughPackets(SnapshotTransferCodec.encode(display(), snapshot));
        // With one segment the shuffle would prove nothing, so the payload must span several
        // segments; the seed 7 keeps the shuffled order the same on every run.
        assertTrue(segments.size() > 1);
        Collections.shuffle(segments, new Random(7L));

        IncomingSnapshotTransfers transfers = new IncomingSnapshotTransfers(32 * 1024 * 1024, 4, 15_000L);
        Optional<MiniatureSnapshot> received = Optional.empty();
        for (int i = 0; i < segments.size(); i++) {
            // Times 1 000 + i rise by one per segment and stay far inside the 15 000 window;
            // whatever segment comes last in the shuffled order, only that call may yield the
            // snapshot.
            received = transfers.accept(segments.get(i), 1_000L + i);
            assertEquals(i == segments.size() - 1, received.isPresent());
        }

        // Compares the saved forms of the sent and rebuilt snapshots rather than the snapshot
        // objects.
        assertEquals(snapshot.save(), received.orElseThrow().save());
    }

    @Test
    void corruptedMissingOrMischeckedTransfersGiveEmpty() {
        SnapshotTransferCodec.EncodedSnapshot encoded = SnapshotTransferCodec.encode(display(), snapshot());

        List<SnapshotSegment> corrupted = throughPackets(encoded);
        // The byte is flipped after the packet round trip, so every segment still arrives and only
        // the payload's content is wrong.
        corrupted.get(1).payload()[10] ^= 0x55;
        assertEquals(Optional.empty(), feed(corrupted, 0L));

        List<SnapshotSegment> late = throughPackets(encoded);
        IncomingSnapshotTransfers transfers = new IncomingSnapshotTransfers(32 * 1024 * 1024, 4, 15_000L);
        // All segments but the first arrive at time 0; the first arrives at 15 001, one past the
        // 15 000 passed as the third constructor argument, and must not complete the transfer.
        assertEquals(Optional.empty(), feed(transfers, late.subList(1, late.size()), 0L));
        assertEquals(Optional.empty(), transfers.accept(late.get(0), 15_001L));

        SnapshotHeader header = encoded.header();
        // Same header but with checksum + 1, sent with the untouched payload: a mismatch here
        // alone must be enough to refuse it.
        SnapshotHeader wrong = new SnapshotHeader(header.realmId(), header.displayId(), header.revision(),
                header.formatVersion(), header.cellCountX(), header.cellCountY(), header.cellCountZ(),
                header.horizontalScale(), header.verticalScale(), header.samplingMode(), header.captureBoundsHash(),
                header.uncompressedBytes(), header.compressedBytes(), header.checksum() + 1);
        assertEquals(Optional.empty(),
                feed(throughPackets(new SnapshotTransferCodec.EncodedSnapshot(wrong, encoded.payload())), 0L));
    }

    private static Optional<MiniatureSnapshot> feed(List<SnapshotSegment> segments, long now) {
        // Every segment gets the same time, so expiry never comes into play in this overload.
        return feed(new IncomingSnapshotTransfers(32 * 1024 * 1024, 4, 15_000L), segments, now);
    }

    /** Feeds every segment and gives the last result. */
    private static Optional<MiniatureSnapshot> feed(IncomingSnapshotTransfers transfers, List<SnapshotSegment> segments,
            long now) {
        Optional<MiniatureSnapshot> result = Optional.empty();
        for (SnapshotSegment segment : segments) {
            result = transfers.accept(segment, now);
        }
        return result;
    }

    /** Splits as the server does and sends each segment through the packet's encoder and decoder. */
    private static List<SnapshotSegment> throughPackets(SnapshotTransferCodec.EncodedSnapshot encoded) {
        List<SnapshotSegment> received = new ArrayList<>();
        // Segments hold at most 24 576 payload bytes each, and a fresh random UUID gives each
        // call's segments their own id.
        for (SnapshotSegment segment : SnapshotTransferCodec.segment(encoded, UUID.randomUUID(), 24576)) {
            // A fresh unpooled buffer per segment, so each decode reads exactly what one encode
            // wrote.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            ClientboundSnapshotSegmentPacket.encode(new ClientboundSnapshotSegmentPacket(segment), buffer);
            received.add(ClientboundSnapshotSegmentPacket.decode(buffer).segment());
        }
        return received;
    }

    private static MiniatureSnapshot snapshot() {
        // 64 x 32 x 64 = 131 072 samples.
        MiniatureSnapshot snapshot = new MiniatureSnapshot(DISPLAY, REALM, 0L, 64, 32, 64);
        Random random = new Random(42L);
        for (int i = 0; i < snapshot.size(); i++) {
            // nextInt(48) gives 0 to 47; a 0 leaves the cell unset, so about one cell in 48 stays
            // empty.
            int block = random.nextInt(48);
            if (block > 0) {
                // Made-up ids that the codec only has to carry as text; for example, block 5 gives
                // "minecraft:block_5[level=1]" since 5 % 4 = 1.
                snapshot.setSample(i, "minecraft:block_" + block + "[level=" + block % 4 + "]");
            }
        }
        // Revision 3, the same value that display() passes as its last argument.
        snapshot.completeRevision(3L);
        return snapshot;
    }

    private static MiniatureDisplayRecord display() {
        return new MiniatureDisplayRecord(DISPLAY, REALM, ResourceLocation.withDefaultNamespace("overworld"),
                new BlockPos(0, 64, 0), BOUNDS, BOUNDS, MiniatureScalePreset.CUSTOM, 2, 2,
                MiniatureCaptureMode.CUSTOM_BOX, CaptureAlignmentMode.BLOCK, MiniatureDisplayMode.HOLOGRAPHIC,
                SnapshotRefreshMode.MANUAL, SnapshotSamplingMode.EXACT_BLOCK_STATES, 3L);
    }
}
