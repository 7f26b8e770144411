/*
 * Tells the client about a travel transition for a realm, carrying the realm id and an entering
 * flag. The fields go over the wire as a UUID followed by a boolean and are read back in that
 * order. The handler passes the whole packet to the client travel transition handler on the main
 * thread.
 */
package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.network.client.ClientTravelTransitionHandler;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record ClientboundTravelTransitionPacket(UUID realmId, boolean entering) {
    public static void encode(ClientboundTravelTransitionPacket packet, FriendlyByteBuf buffer) {
        buffer.writeUUID(packet.realmId);
        buffer.writeBoolean(packet.entering);
    }

    public static ClientboundTravelTransitionPacket decode(FriendlyByteBuf buffer) {
        return new ClientboundTravelTransitionPacket(buffer.readUUID(), buffer.readBoolean());
    }

    public static void handle(ClientboundTravelTransitionPacket packet, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> ClientTravelTransitionHandler.accept(packet));
        context.setPacketHandled(true);
    }
}
