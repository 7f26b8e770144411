/*
 * Carries a realm's sky mode and world dimension type from server to client: encode writes both
 * enums to the buffer, decode reads them back in the same order, and handle queues the client-side
 * update onto the main game thread.
 */
package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.network.client.ClientRealmEnvironmentPacketHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.fml.DistExecutor;

public record ClientboundRealmEnvironmentPacket(RealmCreationOptions.SkyMode skyMode, RealmCreationOptions.WorldDimensionType worldType) {
    public static void encode(ClientboundRealmEnvironmentPacket packet, FriendlyByteBuf buffer) {
        // The write order here must match the read order in decode, since the two enums are read
        // back positionally from the buffer.
        buffer.writeEnum(packet.skyMode);
        buffer.writeEnum(packet.worldType);
    }

    public static ClientboundRealmEnvironmentPacket decode(FriendlyByteBuf buffer) {
        return new ClientboundRealmEnvironmentPacket(
                buffer.readEnum(RealmCreationOptions.SkyMode.class),
                buffer.readEnum(RealmCreationOptions.WorldDimensionType.class));
    }

    public static void handle(ClientboundRealmEnvironmentPacket packet, CustomPayloadEvent.Context context) {
        // The change is applied inside enqueueWork so it happens on the main game thread.
        // The referenced handler class is loaded only on DistExecutor's CLIENT path.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientRealmEnvironmentPacketHandler.handle(packet)));
        // The packet is marked handled right after queuing, before the queued work has run.
        context.setPacketHandled(true);
    }
}
