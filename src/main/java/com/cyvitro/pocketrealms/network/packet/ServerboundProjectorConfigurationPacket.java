/*
 * Sends a projector's display settings from client to server: the projector's block position, its
 * display id, a center X and Z, a chunk diameter and three visibility flags. The constructor
 * requires the position and the display id. On the server, the handler passes the packet and the
 * sending player to SnapshotService on the main thread.
 */
package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.snapshot.SnapshotService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record ServerboundProjectorConfigurationPacket(
        BlockPos projectorPosition,
        UUID displayId,
        int centerX,
        int centerZ,
        int chunkDiameter,
        boolean showEntities,
        boolean showBlockEntities,
        boolean showFluids
) {
    public ServerboundProjectorConfigurationPacket {
        // Only the two identity fields are checked here, and the coordinates, diameter and flags
        // reach the service as received.
        if (projectorPosition == null || displayId == null) {
            throw new IllegalArgumentException("Projector identity is required");
        }
    }

    public static void encode(ServerboundProjectorConfigurationPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.projectorPosition);
        buffer.writeUUID(packet.displayId);
        // The center coordinates use fixed four-byte ints and the diameter uses a var-int, and
        // decode reads them with the matching calls in the same order.
        buffer.writeInt(packet.centerX);
        buffer.writeInt(packet.centerZ);
        buffer.writeVarInt(packet.chunkDiameter);
        buffer.writeBoolean(packet.showEntities);
        buffer.writeBoolean(packet.showBlockEntities);
        buffer.writeBoolean(packet.showFluids);
    }

    public static ServerboundProjectorConfigurationPacket decode(FriendlyByteBuf buffer) {
        return new ServerboundProjectorConfigurationPacket(
                buffer.readBlockPos(),
                buffer.readUUID(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean()
        );
    }

    public static void handle(
            ServerboundProjectorConfigurationPacket packet,
            CustomPayloadEvent.Context context
    ) {
        context.enqueueWork(() -> {
            // getSender returns null when no server player is attached to the context, and the
            // update is then skipped.
            if (context.getSender() != null) {
                SnapshotService.updateProjectorConfiguration(context.getSender(), packet);
            }
        });
        context.setPacketHandled(true);
    }
}
