/*
 * Builds the mod's single network channel and registers its twelve message types, each with an
 * encoder, a decoder and a handler run on the main thread. Packet ids come from one shared counter
 * in registration order, so client and server must make the same calls in the same order to agree
 * on every id. register() may be called more than once; only the first call adds messages. After
 * it, nextPacketId() refuses to hand out more ids.
 */
package com.cyvitro.pocketrealms.network;

import com.cyvitro.pocketrealms.ModConstants;
import com.cyvitro.pocketrealms.network.packet.ClientboundMiniatureScenePacket;
import com.cyvitro.pocketrealms.network.packet.ClientboundRealmDraftResultPacket;
import com.cyvitro.pocketrealms.network.packet.ClientboundRealmEnvironmentPacket;
import com.cyvitro.pocketrealms.network.packet.ClientboundRealmGenerationProgressPacket;
import com.cyvitro.pocketrealms.network.packet.ClientboundSnapshotInvalidationPacket;
import com.cyvitro.pocketrealms.network.packet.ClientboundSnapshotSegmentPacket;
import com.cyvitro.pocketrealms.network.packet.ClientboundTravelTransitionPacket;
import com.cyvitro.pocketrealms.network.packet.ServerboundProjectorConfigurationPacket;
import com.cyvitro.pocketrealms.network.packet.ServerboundRealmDraftPacket;
import com.cyvitro.pocketrealms.network.packet.ServerboundRealmManagementPacket;
import com.cyvitro.pocketrealms.network.packet.ServerboundReconnectDoorPacket;
import com.cyvitro.pocketrealms.network.packet.ServerboundSnapshotRequestPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

public final class PocketRealmsNetwork {
  private static final ResourceLocation CHANNEL_ID = ResourceLocation.fromNamespaceAndPath("pocketrealms", "main");
  /**
   * Both sides accept only a peer whose protocol version equals the parsed constant, so any
   * version mismatch refuses the connection. Integer.parseInt requires NETWORK_PROTOCOL to be a
   * plain decimal number, or class initialization fails.
   */
  public static final SimpleChannel CHANNEL = ChannelBuilder
      .named(CHANNEL_ID)
      .networkProtocolVersion(Integer.parseInt(ModConstants.NETWORK_PROTOCOL))
      .clientAcceptedVersions((status, version) -> version == Integer.parseInt(ModConstants.NETWORK_PROTOCOL))
      .serverAcceptedVersions((status, version) -> version == Integer.parseInt(ModConstants.NETWORK_PROTOCOL))
      .simpleChannel();

  /**
   * Guards register() against adding the messages twice and locks nextPacketId() once set.
   */
  private static boolean registered;
  /**
   * Shared by register() and nextPacketId(). Each call to nextPacketId() made before register()
   * shifts every message id by one; for example, a single earlier call makes the draft packet id 1
   * instead of 0.
   */
  private static int nextPacketId;

  /**
   * synchronized with the registered check ensures that concurrent or repeated calls add each
   * message only once.
   */
  public static synchronized void register() {
    if (registered) return;
    // The order of these blocks fixes the ids: with no earlier allocations, the draft packet is 0
    // and the environment packet is 11.
    CHANNEL.messageBuilder(ServerboundRealmDraftPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(ServerboundRealmDraftPacket::encode).decoder(ServerboundRealmDraftPacket::decode)
        .consumerMainThread(ServerboundRealmDraftPacket::handle).add();
    // Clientbound messages are decoded on the client and handled there. Serverbound ones go the
    // other way, as each NetworkDirection states.
    CHANNEL.messageBuilder(ClientboundRealmDraftResultPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ClientboundRealmDraftResultPacket::encode).decoder(ClientboundRealmDraftResultPacket::decode)
        .consumerMainThread(ClientboundRealmDraftResultPacket::handle).add();
    CHANNEL.messageBuilder(ClientboundRealmGenerationProgressPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ClientboundRealmGenerationProgressPacket::encode).decoder(ClientboundRealmGenerationProgressPacket::decode)
        .consumerMainThread(ClientboundRealmGenerationProgressPacket::handle).add();
    CHANNEL.messageBuilder(ClientboundTravelTransitionPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ClientboundTravelTransitionPacket::encode).decoder(ClientboundTravelTransitionPacket::decode)
        .consumerMainThread(ClientboundTravelTransitionPacket::handle).add();
    CHANNEL.messageBuilder(ServerboundRealmManagementPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(ServerboundRealmManagementPacket::encode).decoder(ServerboundRealmManagementPacket::decode)
        .consumerMainThread(ServerboundRealmManagementPacket::handle).add();
    CHANNEL.messageBuilder(ServerboundSnapshotRequestPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(ServerboundSnapshotRequestPacket::encode).decoder(ServerboundSnapshotRequestPacket::decode)
        .consumerMainThread(ServerboundSnapshotRequestPacket::handle).add();
    CHANNEL.messageBuilder(ClientboundSnapshotSegmentPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ClientboundSnapshotSegmentPacket::encode).decoder(ClientboundSnapshotSegmentPacket::decode)
        .consumerMainThread(ClientboundSnapshotSegmentPacket::handle).add();
    CHANNEL.messageBuilder(ClientboundSnapshotInvalidationPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ClientboundSnapshotInvalidationPacket::encode).decoder(ClientboundSnapshotInvalidationPacket::decode)
        .consumerMainThread(ClientboundSnapshotInvalidationPacket::handle).add();
    CHANNEL.messageBuilder(ClientboundMiniatureScenePacket.class, nextPacketId++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ClientboundMiniatureScenePacket::encode).decoder(ClientboundMiniatureScenePacket::decode)
        .consumerMainThread(ClientboundMiniatureScenePacket::handle).add();
    CHANNEL.messageBuilder(ServerboundProjectorConfigurationPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(ServerboundProjectorConfigurationPacket::encode).decoder(ServerboundProjectorConfigurationPacket::decode)
        .consumerMainThread(ServerboundProjectorConfigurationPacket::handle).add();
    CHANNEL.messageBuilder(ServerboundReconnectDoorPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(ServerboundReconnectDoorPacket::encode).decoder(ServerboundReconnectDoorPacket::decode)
        .consumerMainThread(ServerboundReconnectDoorPacket::handle).add();
    CHANNEL.messageBuilder(ClientboundRealmEnvironmentPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ClientboundRealmEnvironmentPacket::encode).decoder(ClientboundRealmEnvironmentPacket::decode)
        .consumerMainThread(ClientboundRealmEnvironmentPacket::handle).add();
    // Set only after all twelve messages are added, which closes nextPacketId() to further calls.
    registered = true;
  }

  /**
   * Sends on the shared channel to the connected server.
   */
  public static void sendToServer(Object message) { CHANNEL.send(message, PacketDistributor.SERVER.noArg()); }
  /**
   * Returns the current counter and then increments it, so ids taken here come before those
   * assigned in register().
   */
  public static int nextPacketId() {
    if (registered) throw new IllegalStateException("Packet IDs must be allocated before registration completes");
    return nextPacketId++;
  }
  private PocketRealmsNetwork() {}
}
