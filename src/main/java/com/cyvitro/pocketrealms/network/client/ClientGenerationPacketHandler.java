/*
 * Shows realm generation progress, or its failure, in the player's action bar.
 */
package com.cyvitro.pocketrealms.network.client;

import com.cyvitro.pocketrealms.network.packet.ClientboundRealmGenerationProgressPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientGenerationPacketHandler {
  public static void handle(ClientboundRealmGenerationProgressPacket packet) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.player == null) return;
    // An empty failure string means progress. The progress message gets the stage name,
    // percentage, completed chunks and total chunks as its four arguments.
    Component message = packet.failure().isEmpty()
        ? Component.translatable(
            "message.pocketrealms.generation.progress",
            packet.stage().name(), packet.percentage(), packet.completedChunks(), packet.totalChunks())
        : Component.translatable("message.pocketrealms.generation.failed", packet.failure());
    minecraft.player.displayClientMessage(message, true);
  }

  private ClientGenerationPacketHandler() {}
}
