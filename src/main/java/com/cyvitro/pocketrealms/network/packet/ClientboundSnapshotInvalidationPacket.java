/*
 * Tells the client that the snapshot of a display, at a given revision, should be invalidated.
 * Encode writes the display id and then the revision as a var-long, and decode reads them in the
 * same order. The handler passes both values to the client snapshot handler on the main thread.
 */
package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.network.client.ClientSnapshotPacketHandler;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record ClientboundSnapshotInvalidationPacket(UUID displayId, long revision) {
    public static void encode(ClientboundSnapshotInvalidationPacket packet, FriendlyByteBuf buffer) {
        buffer.writeUUID(packet.displayId);
        buffer.writeVarLong(packet.revision);
    }

    public static ClientboundSnapshotInvalidationPacket decode(FriendlyByteBuf buffer) {
        return new ClientboundSnapshotInvalidationPacket(buffer.readUUID(), buffer.readVarLong());
    }

    public static void handle(
            ClientboundSnapshotInvalidationPacket packet,
            CustomPayloadEvent.Context context
    ) {
        context.enqueueWork(() -> ClientSnapshotPacketHandler.invalidate(packet.displayId, packet.revision));
        context.setPacketHandled(true);
    }
}
