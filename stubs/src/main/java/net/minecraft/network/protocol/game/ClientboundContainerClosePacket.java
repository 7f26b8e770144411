// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Tells the client that the server closed the menu with this container id. */
public record ClientboundContainerClosePacket(int containerId) implements Packet<ClientGamePacketListener> {
}
