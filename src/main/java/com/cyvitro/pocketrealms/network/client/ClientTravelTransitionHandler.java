/*
 * Records the latest travel transition packet, its realm id, its direction and the wall-clock time
 * it arrived, for other client code to read.
 */
package com.cyvitro.pocketrealms.network.client;

import com.cyvitro.pocketrealms.network.packet.ClientboundTravelTransitionPacket;

import java.util.UUID;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientTravelTransitionHandler {
  /**
   * Static state that starts null, false and 0 until the first packet. Each packet overwrites all
   * three fields.
   */
  private static UUID lastRealmId;
  private static boolean entering;
  private static long receivedAtMillis;

  public static void accept(ClientboundTravelTransitionPacket packet) {
    lastRealmId = packet.realmId();
    entering = packet.entering();
    // Stored in System.currentTimeMillis() units, so readers should compare it against the same
    // clock.
    receivedAtMillis = System.currentTimeMillis();
  }

  public static UUID lastRealmId() { return lastRealmId; }
  public static boolean entering() { return entering; }
  public static long receivedAtMillis() { return receivedAtMillis; }

  private ClientTravelTransitionHandler() {}
}
