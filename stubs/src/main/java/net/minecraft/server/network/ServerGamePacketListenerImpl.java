// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

/** A player's connection on the server; the packets sent to the player are kept in order. */
public class ServerGamePacketListenerImpl {
    private final List<Packet<?>> sent = new ArrayList<>();

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** Takes the kept packets, oldest first, for the player's client to handle. */
    public List<Packet<?>> drainSentPackets() {
        List<Packet<?>> drained = new ArrayList<>(sent);
        sent.clear();
        return drained;
    }
}
