/*
 * Asks the server for a display's snapshot and sends the revision the client already holds; on the
 * server thread the request goes to SnapshotTransferService, which decides whether to reply.
 */
package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.snapshot.network.SnapshotTransferService;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record ServerboundSnapshotRequestPacket(UUID displayId, long knownRevision) {
    public ServerboundSnapshotRequestPacket {
        if (displayId == null || knownRevision < -1L) throw new IllegalArgumentException("Invalid snapshot request");
    }
    public static void encode(ServerboundSnapshotRequestPacket packet, FriendlyByteBuf buffer) {
        // The revision is shifted up by one so that the smallest allowed value, -1, is written as
        // 0. For example, -1 is sent as 0 and 5 as 6, and decode subtracts the one again.
        buffer.writeUUID(packet.displayId); buffer.writeVarLong(packet.knownRevision + 1L);
    }
    public static ServerboundSnapshotRequestPacket decode(FriendlyByteBuf buffer) {
        return new ServerboundSnapshotRequestPacket(buffer.readUUID(), buffer.readVarLong() - 1L);
    }
    public static void handle(ServerboundSnapshotRequestPacket packet, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> { if (context.getSender() != null) SnapshotTransferService.sendIfAuthorized(context.getSender(), packet); }); context.setPacketHandled(true);
    }
}
