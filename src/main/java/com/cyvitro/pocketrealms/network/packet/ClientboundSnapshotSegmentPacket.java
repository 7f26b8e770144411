/*
 * Carries one segment of a snapshot transfer to the client: the transfer id, the snapshot header,
 * the segment's index and the segment count, a checksum, and a raw byte payload. The header is
 * written and read through SnapshotPacketIO. Encode and decode keep the same field order. The
 * rebuilt segment is passed to the client snapshot handler on the main thread.
 */
package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.network.client.ClientSnapshotPacketHandler;
import com.cyvitro.pocketrealms.snapshot.network.SnapshotHeader;
import com.cyvitro.pocketrealms.snapshot.network.SnapshotSegment;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record ClientboundSnapshotSegmentPacket(SnapshotSegment segment) {
    /**
     * Equals 32768 bytes, the largest payload decode accepts; readByteArray throws on a longer
     * array.
     */
    private static final int MAX_PACKET_PAYLOAD = 32 * 1024;

    public static void encode(ClientboundSnapshotSegmentPacket packet, FriendlyByteBuf buffer) {
        SnapshotSegment value = packet.segment;
        buffer.writeUUID(value.transferId());
        SnapshotPacketIO.writeHeader(buffer, value.header());
        buffer.writeVarInt(value.segmentIndex());
        buffer.writeVarInt(value.segmentCount());
        // The checksum is a fixed four-byte int rather than a var-int, and decode reads it with
        // readInt to match.
        buffer.writeInt(value.segmentChecksum());
        buffer.writeByteArray(value.payload());
    }

    public static ClientboundSnapshotSegmentPacket decode(FriendlyByteBuf buffer) {
        UUID transfer = buffer.readUUID();
        SnapshotHeader header = SnapshotPacketIO.readHeader(buffer);
        int index = buffer.readVarInt();
        int count = buffer.readVarInt();
        int checksum = buffer.readInt();
        byte[] payload = buffer.readByteArray(MAX_PACKET_PAYLOAD);
        return new ClientboundSnapshotSegmentPacket(
                new SnapshotSegment(transfer, header, index, count, checksum, payload)
        );
    }

    public static void handle(ClientboundSnapshotSegmentPacket packet, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> ClientSnapshotPacketHandler.accept(packet.segment));
        context.setPacketHandled(true);
    }
}
