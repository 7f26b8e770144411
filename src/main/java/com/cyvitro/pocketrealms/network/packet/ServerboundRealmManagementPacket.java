/*
 * Carries a player's realm-management request to the server and applies it there. encode and
 * decode mirror each other field by field. handle passes the packet to the server thread, where
 * apply runs a chain of gates and then hands the chosen operation to the door-management or
 * permission service. A shared map of each player's last request tick throttles requests, and
 * every rejection in apply ends in the same action-bar denial message.
 */
package com.cyvitro.pocketrealms.network.packet;

import com.cyvitro.pocketrealms.door.RealmDoorRole;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.door.management.RealmDoorManagementService;
import com.cyvitro.pocketrealms.door.management.RealmManagementResult;
import com.cyvitro.pocketrealms.permission.DoorAccessRule;
import com.cyvitro.pocketrealms.permission.RealmAccessPolicy;
import com.cyvitro.pocketrealms.permission.RealmPermissionService;
import com.cyvitro.pocketrealms.permission.RealmRole;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record ServerboundRealmManagementPacket(Operation operation, UUID realmId, UUID doorId, UUID subjectId, BlockPos anchorPosition, RealmDoorRole doorRole, RealmRole realmRole, RealmAccessPolicy accessPolicy) {
    public enum Operation { BIND_ADDITIONAL, REVOKE_DOOR, SET_REALM_POLICY, SET_DOOR_POLICY, SET_PLAYER_ROLE, REMOVE_PLAYER_ROLE, TRANSFER_OWNERSHIP }
    private static final Map<UUID, Long> LAST_REQUEST_TICK = new ConcurrentHashMap<>();
    private static final long REQUEST_COOLDOWN_TICKS = 5L;

    /**
     * Each of the two optional UUIDs is preceded by a presence flag, while the position and the
     * three enums are always written, even for operations that ignore them. The order here must
     * match decode exactly.
     */
    public static void encode(ServerboundRealmManagementPacket packet, FriendlyByteBuf buffer) {
        buffer.writeEnum(packet.operation);
        buffer.writeUUID(packet.realmId);
        buffer.writeBoolean(packet.doorId != null);
        if (packet.doorId != null) buffer.writeUUID(packet.doorId);
        buffer.writeBoolean(packet.subjectId != null);
        if (packet.subjectId != null) buffer.writeUUID(packet.subjectId);
        buffer.writeBlockPos(packet.anchorPosition);
        buffer.writeEnum(packet.doorRole);
        buffer.writeEnum(packet.realmRole);
        buffer.writeEnum(packet.accessPolicy);
    }

    /**
     * A false presence flag leaves doorId or subjectId null, and apply rejects that null for any
     * operation that needs the value.
     */
    public static ServerboundRealmManagementPacket decode(FriendlyByteBuf buffer) {
        Operation operation = buffer.readEnum(Operation.class);
        UUID realmId = buffer.readUUID();
        UUID doorId = buffer.readBoolean() ? buffer.readUUID() : null;
        UUID subjectId = buffer.readBoolean() ? buffer.readUUID() : null;
        BlockPos anchor = buffer.readBlockPos();
        RealmDoorRole doorRole = buffer.readEnum(RealmDoorRole.class);
        RealmRole realmRole = buffer.readEnum(RealmRole.class);
        RealmAccessPolicy policy = buffer.readEnum(RealmAccessPolicy.class);
        return new ServerboundRealmManagementPacket(operation, realmId, doorId, subjectId, anchor, doorRole, realmRole, policy);
    }

    /**
     * A packet with no sending player is dropped but still marked handled.
     */
    public static void handle(ServerboundRealmManagementPacket packet, CustomPayloadEvent.Context context) {
        ServerPlayer sender = context.getSender();
        if (sender != null) context.enqueueWork(() -> apply(sender, packet));
        context.setPacketHandled(true);
    }

    private static void apply(ServerPlayer sender, ServerboundRealmManagementPacket packet) {
        long now = sender.serverLevel().getGameTime();
        // Per-player rate limit; the tick is recorded even for denied requests
        Long previous = LAST_REQUEST_TICK.put(sender.getUUID(), now);
        // Example: requests at tick 100 and then 103 are 3 ticks apart, which is under 5, so the
        // second is denied, while one at 105 passes. If the stored tick is later than now, the
        // request is not throttled.
        if (previous != null && now >= previous && now - previous < REQUEST_COOLDOWN_TICKS) { deny(sender); return; }
        // Denies a missing realm or anchor, an anchor whose block centre lies more than 8 blocks
        // away (64 is the squared distance), or one in an unloaded chunk. The chunk test runs
        // before the block entity lookup below.
        if (packet.realmId == null || packet.anchorPosition == null || sender.distanceToSqr(packet.anchorPosition.getX() + 0.5D, packet.anchorPosition.getY() + 0.5D, packet.anchorPosition.getZ() + 0.5D) > 64.0D || !sender.serverLevel().hasChunkAt(packet.anchorPosition)) { deny(sender); return; }
        if (!(sender.serverLevel().getBlockEntity(packet.anchorPosition) instanceof RealmDoorBlockEntity anchor)) { deny(sender); return; }

        // Every case except BIND_ADDITIONAL requires the anchor to be bound to the requested
        // realm. Cases that need a door or subject ID fail on null before any service call. Door
        // rules built here carry only the policy, with empty allowed and denied sets.
        boolean success = switch (packet.operation) {
            case BIND_ADDITIONAL -> RealmDoorManagementService.bindAdditional(sender, packet.realmId, anchor, packet.doorRole, new DoorAccessRule(packet.accessPolicy, Set.of(), Set.of())) == RealmManagementResult.SUCCESS;
            case REVOKE_DOOR -> packet.doorId != null && anchorMatchesRealm(anchor, packet.realmId) && RealmDoorManagementService.revoke(sender, packet.realmId, packet.doorId) == RealmManagementResult.SUCCESS;
            case SET_REALM_POLICY -> anchorMatchesRealm(anchor, packet.realmId) && RealmPermissionService.setRealmPolicy(sender, packet.realmId, packet.accessPolicy);
            case SET_DOOR_POLICY -> packet.doorId != null && anchorMatchesRealm(anchor, packet.realmId) && RealmPermissionService.setDoorRule(sender, packet.realmId, packet.doorId, new DoorAccessRule(packet.accessPolicy, Set.of(), Set.of()));
            case SET_PLAYER_ROLE -> packet.subjectId != null && anchorMatchesRealm(anchor, packet.realmId) && RealmPermissionService.setPlayerRole(sender, packet.realmId, packet.subjectId, packet.realmRole);
            case REMOVE_PLAYER_ROLE -> packet.subjectId != null && anchorMatchesRealm(anchor, packet.realmId) && RealmPermissionService.removePlayerRole(sender, packet.realmId, packet.subjectId);
            case TRANSFER_OWNERSHIP -> packet.subjectId != null && anchorMatchesRealm(anchor, packet.realmId) && RealmDoorManagementService.transferOwnership(sender, packet.realmId, packet.subjectId) == RealmManagementResult.SUCCESS;
        };
        if (!success) deny(sender);
    }

    /**
     * This is false when the anchor's bound realm ID is null or different. realmId itself is
     * non-null because apply checked it.
     */
    private static boolean anchorMatchesRealm(RealmDoorBlockEntity anchor, UUID realmId) {
        return realmId.equals(anchor.binding().realmId());
    }

    private static void deny(ServerPlayer sender) {
        sender.displayClientMessage(Component.translatable("message.pocketrealms.management.denied"), true);
    }
}
