/*
 * Serverbound request from the door creation or reconnect screens, carrying an action, the open
 * menu id, the door's position and id, a page and an optional realm id. Fields are written and
 * read in one fixed order. The request is applied on the server thread only after it matches the
 * menu the player has open and the door still standing at that position. OPEN shows a page of
 * reconnect options, BACK returns to the creation screen, and CONNECT binds the door to one of the
 * offered realms.
 */
package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.creation.RealmDraftService;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.door.management.RealmDoorReconnectService;
import com.cyvitro.pocketrealms.door.management.RealmManagementResult;
import com.cyvitro.pocketrealms.menu.RealmCreationMenu;
import com.cyvitro.pocketrealms.menu.RealmDoorReconnectMenu;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record ServerboundReconnectDoorPacket(
        Action action, int containerId, BlockPos position, UUID doorId, int page, UUID realmId
) {
    public enum Action { OPEN, CONNECT, BACK }

    /**
     * Position and door id are written without checks, so both must be non-null; only the realm id
     * is optional.
     */
    public static void encode(ServerboundReconnectDoorPacket packet, FriendlyByteBuf buffer) {
        buffer.writeEnum(packet.action());
        buffer.writeVarInt(packet.containerId());
        buffer.writeBlockPos(packet.position());
        buffer.writeUUID(packet.doorId());
        buffer.writeVarInt(packet.page());
        // A presence flag comes before the realm id, and decode reads the id back as null when the
        // flag is false.
        buffer.writeBoolean(packet.realmId() != null);
        if (packet.realmId() != null) buffer.writeUUID(packet.realmId());
    }

    public static ServerboundReconnectDoorPacket decode(FriendlyByteBuf buffer) {
        // The argument order here must mirror encode exactly, or every later field is read from
        // the wrong bytes.
        return new ServerboundReconnectDoorPacket(
                buffer.readEnum(Action.class), buffer.readVarInt(), buffer.readBlockPos(),
                buffer.readUUID(), buffer.readVarInt(), buffer.readBoolean() ? buffer.readUUID() : null);
    }

    public static void handle(ServerboundReconnectDoorPacket packet, CustomPayloadEvent.Context context) {
        ServerPlayer player = context.getSender();
        // With no sending player the work is skipped, but the packet is still marked handled.
        if (player != null) {
            context.enqueueWork(() -> apply(player, packet));
        }
        context.setPacketHandled(true);
    }

    static void apply(ServerPlayer player, ServerboundReconnectDoorPacket packet) {
        AbstractContainerMenu menu = player.containerMenu;
        // Each menu branch must match both the door id and the lower position; a wrong container
        // id, or a menu that is no longer valid, denies the request whatever the menu type.
        boolean authenticated = menu.containerId == packet.containerId() && menu.stillValid(player)
                && (menu instanceof RealmCreationMenu creation
                    && packet.doorId().equals(creation.doorId())
                    && packet.position().equals(creation.lowerPosition())
                || menu instanceof RealmDoorReconnectMenu reconnect
                    && packet.doorId().equals(reconnect.doorId())
                    && packet.position().equals(reconnect.lowerPosition()));
        // Even with a matching menu the door must be in a loaded chunk and still carry the same
        // door id, so a door replaced since the menu opened is rejected.
        if (!authenticated || packet.page() < 0
                || !player.serverLevel().hasChunkAt(packet.position())
                || !(player.serverLevel().getBlockEntity(
                        packet.position()) instanceof RealmDoorBlockEntity door)
                || !door.binding().doorId().equals(packet.doorId())) {
            player.displayClientMessage(
                    Component.translatable(
                            "message.pocketrealms.management.denied"), true);
            return;
        }
        switch (packet.action()) {
            case OPEN -> RealmDoorReconnectService.open(player, door, packet.page());
            case BACK -> {
                // Going back from the reconnect screen reopens the creation screen.
                if (menu instanceof RealmDoorReconnectMenu) {
                    RealmDraftService.get(player.server).open(player, packet.position(), door);
                }
            }
            case CONNECT -> {
                // CONNECT sent while the creation menu is open is dropped silently, with no denial
                // message.
                if (!(menu instanceof RealmDoorReconnectMenu reconnect)) return;
                // Only realms listed in this menu's options can be chosen, so a realm id missing
                // from the options is reported as ACCESS_DENIED without calling the service.
                boolean offered = packet.realmId() != null && reconnect.options().stream()
                        .anyMatch(option -> option.realmId().equals(packet.realmId()));
                RealmManagementResult result = offered
                        ? RealmDoorReconnectService.reconnect(player, packet.realmId(), door)
                        : RealmManagementResult.ACCESS_DENIED;
                reconnect.report(result);
                if (result == RealmManagementResult.SUCCESS) {
                    player.closeContainer();
                    player.displayClientMessage(Component.translatable(
                            "message.pocketrealms.door.reconnected"), true);
                }
            }
        }
    }
}
