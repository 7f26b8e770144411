// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraft.client.server;

import java.nio.file.Path;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

/**
 * The server of a singleplayer world, in the client's JVM. While it runs, messages the client
 * sends to the server come here, and after each of its ticks the client ticks.
 */
public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;

    public IntegratedServer(Path worldDir) {
        super(worldDir);
        this.minecraft = Minecraft.getInstance();
    }

    /** Takes the client's server-bound messages, then starts as any server does. */
    @Override
    public void start() {
        SimpleChannel.setDelivery(this::receiveFromClient);
        super.start();
    }

    /** One server tick, then one client tick. */
    @Override
    public void tickServer() {
        super.tickServer();
        minecraft.tick();
    }

    /** The client leaves first; then the server stops as any server does. */
    @Override
    public void stopServer() {
        if (minecraft.getSingleplayerServer() == this) {
            minecraft.disconnect();
        }
        super.stopServer();
        SimpleChannel.setDelivery(null);
    }

    /**
     * A message from the client: its bytes are decoded and handled on this server's main thread
     * with the client's player as the sender.
     */
    private void receiveFromClient(SimpleChannel channel, PacketDistributor.PacketTarget target, FriendlyByteBuf payload) {
        if (minecraft.player == null || minecraft.getSingleplayerServer() != this) {
            throw new IllegalStateException("The client is not connected to this server");
        }
        ServerPlayer sender = minecraft.player.serverPlayer();
        byte[] data = ByteBufUtil.getBytes(payload.unwrap());
        execute(() -> channel.receive(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)),
                new CustomPayloadEvent.Context(sender, Runnable::run)));
    }
}
