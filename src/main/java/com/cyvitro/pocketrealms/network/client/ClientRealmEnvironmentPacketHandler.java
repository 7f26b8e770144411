/*
 * Applies a realm environment received from the server on the client by passing the packet's sky
 * mode and world type to ClientRealmEnvironment.set.
 */
package com.cyvitro.pocketrealms.network.client;

import com.cyvitro.pocketrealms.client.environment.ClientRealmEnvironment;
import com.cyvitro.pocketrealms.network.packet.ClientboundRealmEnvironmentPacket;

public final class ClientRealmEnvironmentPacketHandler {
    public static void handle(ClientboundRealmEnvironmentPacket packet) {
        ClientRealmEnvironment.set(packet.skyMode(), packet.worldType());
    }

    private ClientRealmEnvironmentPacketHandler() {
    }
}
