package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.creation.RealmDraftService;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.door.management.RealmDoorReconnectService;
import com.cyvitro.pocketrealms.door.management.RealmManagementResult;
import com.cyvitro.pocketrealms.menu.RealmCreationMenu;
import com.cyvitro.pocketrealms.menu.RealmDoorReconnectMenu;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent from the creation or reconnect screen. realmId is only read for CONNECT and may be null for
 * the other actions.
 */
public record ServerboundReconnectDoorPacket(
        Action action, int containerId, BlockPos position, UUID doorId, int page, UUID realmId
) {
    public enum Action { OPEN, CONNECT, BACK }

    public static void encode(ServerboundReconnectDoorPacket packet, FriendlyByteBuf buffer) {
        // Field order must match decode exactly. realmId goes after a presence flag because it may
        // be null, while doorId is always written.
        buffer.m_130068_(packet.action());
        buffer.m_130130_(packet.containerId());
        buffer.m_130064_(packet.position());
        buffer.m_130077_(packet.doorId());
        buffer.m_130130_(packet.page());
        buffer.writeBoolean(packet.realmId() != null);
        if (packet.realmId() != null) buffer.m_130077_(packet.realmId());
    }

    public static ServerboundReconnectDoorPacket decode(FriendlyByteBuf buffer) {
        return new ServerboundReconnectDoorPacket(
                buffer.m_130066_(Action.class), buffer.m_130242_(), buffer.m_130135_(),
                buffer.m_130259_(), buffer.m_130242_(), buffer.readBoolean() ? buffer.m_130259_() : null);
    }

    public static void handle(ServerboundReconnectDoorPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        var context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            // Work is queued rather than run here. The packet is marked handled even when there is
            // no sender, which makes it a no-op.
            context.enqueueWork(() -> apply(player, packet));
        }
        context.setPacketHandled(true);
    }

    static void apply(ServerPlayer player, ServerboundReconnectDoorPacket packet) {
        AbstractContainerMenu menu = player.f_36096_;
        // The request counts only if the open menu has the same container id and is a creation or
        // reconnect menu bound to this exact door id and lower position. A client therefore cannot
        // name an arbitrary door.
        boolean authenticated = menu.f_38840_ == packet.containerId() && menu.m_6875_(player)
                && (menu instanceof RealmCreationMenu creation
                    && packet.doorId().equals(creation.doorId())
                    && packet.position().equals(creation.lowerPosition())
                || menu instanceof RealmDoorReconnectMenu reconnect
                    && packet.doorId().equals(reconnect.doorId())
                    && packet.position().equals(reconnect.lowerPosition()));
        // The door is checked again in the world because it may have been replaced or rebound
        // after the menu opened. Negative pages are refused.
        if (!authenticated || packet.page() < 0
                || !player.m_284548_().m_46805_(packet.position())
                || !(player.m_284548_().m_7702_(
                        packet.position()) instanceof RealmDoorBlockEntity door)
                || !door.binding().doorId().equals(packet.doorId())) {
            player.m_5661_(
                    Component.m_237115_(
                            "message.pocketrealms.management.denied"), true);
            return;
        }
        switch (packet.action()) {
            case OPEN -> RealmDoorReconnectService.open(player, door, packet.page());
            case BACK -> {
                // Going back from the reconnect screen reopens the creation screen.
                if (menu instanceof RealmDoorReconnectMenu) {
                    RealmDraftService.get(player.f_8924_).open(player, packet.position(), door);
                }
            }
            case CONNECT -> {
                if (!(menu instanceof RealmDoorReconnectMenu reconnect)) return;
                // Only realms the menu actually offered may be connected. Anything else reports
                // ACCESS_DENIED without calling the service.
                boolean offered = packet.realmId() != null && reconnect.options().stream()
                        .anyMatch(option -> option.realmId().equals(packet.realmId()));
                RealmManagementResult result = offered
                        ? RealmDoorReconnectService.reconnect(player, packet.realmId(), door)
                        : RealmManagementResult.ACCESS_DENIED;
                // The result is reported to the menu for every outcome. Only SUCCESS also sends
                // the reconnected message.
                reconnect.report(result);
                if (result == RealmManagementResult.SUCCESS) {
                    player.m_6915_();
                    player.m_5661_(Component.m_237115_(
                            "message.pocketrealms.door.reconnected"), true);
                }
            }
        }
    }
}
