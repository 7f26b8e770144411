// Stand-in of the host API (Minecraft/Forge) for this project: only what the mod calls, written from its callers.
package net.minecraftforge.network;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * A channel of registered messages. A message is sent as bytes: its id, then what its encoder
 * writes. Bytes for players go on each receiving player's connection, from which the player's
 * client takes them; bytes for the server go to the {@link Delivery} that the client's integrated
 * server sets. The receiving side hands them to {@link #receive}, which decodes the message and
 * runs its handler on the main thread.
 */
public class SimpleChannel {
    /** Carries the bytes of one message sent to the server. */
    @FunctionalInterface
    public interface Delivery {
        void deliver(SimpleChannel channel, PacketDistributor.PacketTarget target, FriendlyByteBuf payload);
    }

    private static Delivery delivery;

    private final ResourceLocation name;
    private final int protocolVersion;
    private final Channel.VersionTest clientAccepted;
    private final Channel.VersionTest serverAccepted;
    private final Map<Integer, Message<?>> byId = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    SimpleChannel(ResourceLocation name, int protocolVersion, Channel.VersionTest clientAccepted, Channel.VersionTest serverAccepted) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    /** Sets where messages to the server go; the integrated server sets it when it starts, null takes it away. */
    public static void setDelivery(Delivery value) {
        delivery = value;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(type, id, direction);
    }

    public void send(Object message, PacketDistributor.PacketTarget target) {
        Message<?> registered = byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Message not registered on " + name + ": " + message.getClass().getName());
        }
        NetworkDirection way = target.distributor() == PacketDistributor.SERVER
                ? NetworkDirection.PLAY_TO_SERVER : NetworkDirection.PLAY_TO_CLIENT;
        if (registered.direction != way) {
            throw new IllegalStateException(message.getClass().getName() + " is registered for " + registered.direction + ", sent " + way);
        }
        FriendlyByteBuf payload = new FriendlyByteBuf(Unpooled.buffer());
        payload.writeVarInt(registered.id);
        registered.encodeObject(message, payload);
        if (way == NetworkDirection.PLAY_TO_SERVER) {
            if (delivery == null) {
                throw new IllegalStateException("No client is connected to a server to send " + message.getClass().getName() + " to");
            }
            delivery.deliver(this, target, payload);
            return;
        }
        byte[] data = ByteBufUtil.getBytes(payload.unwrap());
        for (ServerPlayer player : target.receivers()) {
            player.connection.send(new ClientboundCustomPayloadPacket(this, data));
        }
    }

    /** Decodes one message from its bytes and queues its handler on the receiving side's main thread. */
    public void receive(FriendlyByteBuf payload, CustomPayloadEvent.Context context) {
        int id = payload.readVarInt();
        Message<?> registered = byId.get(id);
        if (registered == null) {
            throw new IllegalArgumentException("Unknown message id " + id + " on " + name);
        }
        registered.handle(payload, context);
    }

    private record Message<M>(Class<M> type, int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, CustomPayloadEvent.Context> consumer) {
        void encodeObject(Object message, FriendlyByteBuf buffer) {
            encoder.accept(type.cast(message), buffer);
        }

        void handle(FriendlyByteBuf buffer, CustomPayloadEvent.Context context) {
            M message = decoder.apply(buffer);
            context.enqueueWork(() -> consumer.accept(message, context));
        }
    }

    public final class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, CustomPayloadEvent.Context> consumer;

        private MessageBuilder(Class<M> type, int id, NetworkDirection direction) {
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> value) {
            this.encoder = value;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> value) {
            this.decoder = value;
            return this;
        }

        /** The handler runs on the receiving side's main thread. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, CustomPayloadEvent.Context> value) {
            this.consumer = value;
            return this;
        }

        public void add() {
            if (encoder == null || decoder == null || consumer == null) {
                throw new IllegalStateException("Message " + type.getName() + " needs an encoder, a decoder and a consumer");
            }
            if (byId.containsKey(id) || byType.containsKey(type)) {
                throw new IllegalStateException("Message id " + id + " or type " + type.getName() + " registered twice on " + name);
            }
            Message<M> message = new Message<>(type, id, direction, encoder, decoder, consumer);
            byId.put(id, message);
            byType.put(type, message);
        }
    }
}
