/*
 * Carries a realm draft request from client to server: an action, the door id the draft belongs
 * to, the revision the client expects, and a configuration that only updates carry. On the server,
 * the handler runs the matching RealmDraftService operation. It then reads the draft back and
 * replies to the same player with a ClientboundRealmDraftResultPacket. If no draft is found, the
 * reply falls back to default values. An accepted submit also closes the player's open container.
 */
package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.creation.RealmDraft;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmDraftOperationResult;
import com.cyvitro.pocketrealms.creation.RealmDraftService;
import com.cyvitro.pocketrealms.creation.RealmDraftStatus;
import com.cyvitro.pocketrealms.creation.RealmValidationIssue;
import com.cyvitro.pocketrealms.creation.RealmValidationResult;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.PacketDistributor;

public record ServerboundRealmDraftPacket(
        ServerboundRealmDraftPacket.Action action,
        UUID doorId,
        long expectedRevision,
        RealmDraftConfiguration configuration
) {
    /**
     * UPDATE carries a new configuration, while VALIDATE and SUBMIT send only the door id and the
     * expected revision.
     */
    public enum Action {
        UPDATE,
        VALIDATE,
        SUBMIT
    }

    public ServerboundRealmDraftPacket {
        if (action == null || doorId == null || expectedRevision < 0L
                || (action == Action.UPDATE) != (configuration != null)) {
            throw new IllegalArgumentException("Invalid realm draft request");
        }
    }

    public static void encode(ServerboundRealmDraftPacket packet, FriendlyByteBuf buffer) {
        buffer.writeEnum(packet.action);
        buffer.writeUUID(packet.doorId);
        buffer.writeVarLong(packet.expectedRevision);
        // No presence flag is written, so decode relies on the action alone to know whether a
        // configuration follows.
        if (packet.action == Action.UPDATE) {
            packet.configuration.encode(buffer);
        }
    }

    public static ServerboundRealmDraftPacket decode(FriendlyByteBuf buffer) {
        Action action = buffer.readEnum(Action.class);
        UUID doorId = buffer.readUUID();
        long revision = buffer.readVarLong();
        RealmDraftConfiguration configuration = action == Action.UPDATE
                ? RealmDraftConfiguration.decode(buffer)
                : null;
        return new ServerboundRealmDraftPacket(action, doorId, revision, configuration);
    }

    public static void handle(ServerboundRealmDraftPacket packet, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sending player the request is dropped, and no reply is sent.
            if (player == null) {
                return;
            }
            RealmDraftService service = RealmDraftService.get(player.server);
            RealmDraftOperationResult result = switch (packet.action) {
                case UPDATE -> service.update(
                        player,
                        packet.doorId,
                        packet.expectedRevision,
                        packet.configuration
                );
                case VALIDATE -> service.validate(
                        player,
                        packet.doorId,
                        packet.expectedRevision
                );
                case SUBMIT -> service.submit(player, packet.doorId, packet.expectedRevision);
            };
            // The draft is read after the operation, so the reply carries the revision, status,
            // configuration and issues as they stand after it.
            Optional<RealmDraft> current = service.getDraft(player, packet.doorId);
            // Without a draft, the reply echoes the expected revision with status EDITING, no
            // configuration and no issues. The request's constructor already ensured that this
            // revision is not negative.
            long revision = current.map(RealmDraft::revision).orElse(packet.expectedRevision);
            RealmDraftStatus status = current.map(RealmDraft::status)
                    .orElse(RealmDraftStatus.EDITING);
            RealmDraftConfiguration configuration = current.map(RealmDraft::configuration)
                    .orElse(null);
            List<RealmValidationIssue> issues = current.map(RealmDraft::validation)
                    .map(RealmValidationResult::issues)
                    .orElse(List.of());
            // If the draft has more than 32 validation issues, the result packet's constructor
            // trims them before the reply is sent.
            PocketRealmsNetwork.CHANNEL.send(
                    new ClientboundRealmDraftResultPacket(
                            result,
                            revision,
                            status,
                            configuration,
                            issues
                    ),
                    PacketDistributor.PLAYER.with(player)
            );
            // Only a SUBMIT whose result is ACCEPTED closes the container, and every other
            // combination leaves it open.
            if (packet.action == Action.SUBMIT
                    && result == RealmDraftOperationResult.ACCEPTED) {
                player.closeContainer();
            }
        });
        context.setPacketHandled(true);
    }
}
