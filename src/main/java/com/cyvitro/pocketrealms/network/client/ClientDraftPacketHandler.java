/*
 * On a draft result, passes it to an open realm creation screen and shows the player a short
 * status in the action bar.
 */
package com.cyvitro.pocketrealms.network.client;

import com.cyvitro.pocketrealms.network.packet.ClientboundRealmDraftResultPacket;
import com.cyvitro.pocketrealms.screen.RealmCreationScreen;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientDraftPacketHandler {
  public static void handle(ClientboundRealmDraftResultPacket packet) {
    Minecraft minecraft = Minecraft.getInstance();
    // The screen gets the result even when there is no player to show a message to.
    if (minecraft.screen instanceof RealmCreationScreen screen) screen.acceptServerResult(packet);
    if (minecraft.player != null) {
      // With no issues, the message key is built from the result's enum name lowercased with
      // Locale.ROOT, so a constant FOO_BAR gives message.pocketrealms.draft.foo_bar in every
      // locale. Otherwise only the first issue's text is shown, untranslated.
      if (packet.issues().isEmpty()) minecraft.player.displayClientMessage(Component.translatable("message.pocketrealms.draft." + packet.result().name().toLowerCase(Locale.ROOT)), true);
      else minecraft.player.displayClientMessage(Component.literal(packet.issues().get(0).message()), true);
    }
  }
  private ClientDraftPacketHandler() {}
}
