// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraftforge.network.SimpleChannel;

/** One message of a mod channel on its way to a player's client: the channel and the message's bytes. */
public record ClientboundCustomPayloadPacket(SimpleChannel channel, byte[] data) implements Packet<ClientGamePacketListener> {
}
