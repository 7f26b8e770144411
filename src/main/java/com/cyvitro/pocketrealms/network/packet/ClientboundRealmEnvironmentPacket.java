package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.network.client.ClientRealmEnvironmentPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundRealmEnvironmentPacket(RealmCreationOptions.SkyMode skyMode, RealmCreationOptions.WorldDimensionType worldType) {
    public static void encode(ClientboundRealmEnvironmentPacket packet, FriendlyByteBuf buffer) {
        // Write order must match decode: sky mode first, then world type.
        buffer.m_130068_(packet.skyMode);
        buffer.m_130068_(packet.worldType);
    }

    public static ClientboundRealmEnvironmentPacket decode(FriendlyByteBuf buffer) {
        // Reads in the same order that encode writes.
        return new ClientboundRealmEnvironmentPacket(
                buffer.m_130066_(RealmCreationOptions.SkyMode.class),
                buffer.m_130066_(RealmCreationOptions.WorldDimensionType.class));
    }

    public static void handle(ClientboundRealmEnvironmentPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        // The change is applied inside enqueueWork so it happens on the main game thread.
        NetworkEvent.Context context = contextSupplier.get();
        // The referenced handler class is loaded only on DistExecutor's CLIENT path.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientRealmEnvironmentPacketHandler.handle(packet)));
        // Marked handled at once; the queued work runs later.
        context.setPacketHandled(true);
    }
}
