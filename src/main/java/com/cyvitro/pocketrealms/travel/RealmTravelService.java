/*
 * Detects, once per server tick, when an online player walks through an open realm door, then
 * sends them into or out of a pocket realm. tick releases expired chunk tickets and sweeps each
 * player's movement since the previous tick against nearby doors. A crossing goes to
 * attemptCrossing, which checks the door's binding against its saved record, the realm's state and
 * the player's permission. enterRealm then pushes a return context and teleports into pocket
 * space, while returnFromRealm reads that context to pick the exterior door. Two static maps hold
 * the per-player sweep state and the chunk tickets with their expiry ticks.
 */
package com.cyvitro.pocketrealms.travel;

import com.cyvitro.pocketrealms.config.PocketRealmsServerConfig;
import com.cyvitro.pocketrealms.door.RealmDoorRegistryState;
import com.cyvitro.pocketrealms.door.RealmDoorRole;
import com.cyvitro.pocketrealms.door.RealmDoorState;
import com.cyvitro.pocketrealms.door.binding.RealmDoorBinding;
import com.cyvitro.pocketrealms.door.binding.RealmDoorRecord;
import com.cyvitro.pocketrealms.door.binding.RealmDoorSavedData;
import com.cyvitro.pocketrealms.door.block.RealmDoorBlock;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.network.packet.ClientboundTravelTransitionPacket;
import com.cyvitro.pocketrealms.permission.RealmAction;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalData;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/** Server-side authority for detecting committed threshold crossings and choosing a validated destination. */
public final class RealmTravelService {
    /**
     * After a successful crossing, sweeps are skipped for this many ticks, so a player arriving
     * beside the destination door is not carried straight back.
     */
    private static final int TELEPORT_COOLDOWN_TICKS = 30;
    /**
     * removeRegionTicket must be given the same type, chunk, radius and position as
     * addRegionTicket for the ticket to be released.
     */
    private static final int TICKET_RADIUS = 2;
    /** Farther than a player moves in one tick: such a step is a jump (a pearl, a command), not a walk. */
    private static final double MAXIMUM_SWEEP_DISTANCE = 10.0D;
    /**
     * Sweep state per player. tick drops entries for players who are no longer online, so a player
     * who rejoins starts with a fresh state.
     */
    private static final Map<UUID, DoorCrossingState> CROSSINGS = new HashMap<>();
    /**
     * Maps each added portal ticket to the game tick at or after which releaseExpiredTickets
     * removes it.
     */
    private static final Map<ChunkTicketKey, Long> TEMPORARY_TICKETS = new HashMap<>();

    private RealmTravelService() {
    }

    public static void tick(MinecraftServer server) {
        // Overworld game time serves as the clock for cooldowns and ticket expiry in every
        // dimension.
        long gameTime = server.overworld().getGameTime();
        releaseExpiredTickets(server, gameTime);
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID());
            tickPlayer(player, gameTime);
        }
        CROSSINGS.keySet().removeIf(id -> !online.contains(id));
    }

    private static void tickPlayer(ServerPlayer player, long gameTime) {
        // A new state stores the current position but no dimension, so on the first tick the
        // dimension check fails and the segment has zero length.
        DoorCrossingState tracking = CROSSINGS.computeIfAbsent(player.getUUID(),
                ignored -> new DoorCrossingState(player.position(), 0L));
        // A position from another level (a respawn, a teleport by other means) or from a far jump is no start to
        // sweep from.
        Vec3 previous = player.serverLevel().dimension().equals(tracking.dimension)
                && tracking.previousPosition.distanceToSqr(player.position())
                <= MAXIMUM_SWEEP_DISTANCE * MAXIMUM_SWEEP_DISTANCE
                ? tracking.previousPosition : player.position();
        // The tracked position and dimension are refreshed before the cooldown and spectator
        // checks, so sweeping resumes from a current position once those end.
        tracking.dimension = player.serverLevel().dimension();
        Vec3 current = player.position();
        tracking.previousPosition = current;
        if (gameTime < tracking.cooldownUntilTick || player.isSpectator() || player.isPassenger()) return;

        ServerLevel level = player.serverLevel();
        // Example: previous x 10.4 and current x 11.2 give minX 9 and maxX 12. The one-block
        // margin on each side also reaches doors whose lateral tolerance extends past their own
        // block.
        int minX = (int) Math.floor(Math.min(previous.x, current.x)) - 1;
        int maxX = (int) Math.floor(Math.max(previous.x, current.x)) + 1;
        int minY = (int) Math.floor(Math.min(previous.y, current.y)) - 1;
        int maxY = (int) Math.floor(Math.max(previous.y, current.y)) + 1;
        int minZ = (int) Math.floor(Math.min(previous.z, current.z)) - 1;
        int maxZ = (int) Math.floor(Math.max(previous.z, current.z)) + 1;
        Set<BlockPos> checked = new HashSet<>();
        for (BlockPos position : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            BlockState state = level.getBlockState(position);
            if (!(state.getBlock() instanceof RealmDoorBlock) || !state.getValue(DoorBlock.OPEN)) continue;
            // An open door can show up through either half, so both are mapped to the lower block.
            // The checked set then tests each door only once per sweep.
            BlockPos lower = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                    ? position.below() : position;
            if (!checked.add(lower)) continue;
            BlockState lowerState = level.getBlockState(lower);
            // Facing is read from the lower half's state, because the threshold and the exit
            // placement are built on the lower block.
            DoorThreshold threshold = new DoorThreshold(lower, lowerState.getValue(DoorBlock.FACING));
            if (!threshold.segmentCrosses(previous, current)) continue;
            if (!(level.getBlockEntity(lower) instanceof RealmDoorBlockEntity door)) continue;
            // The direction of travel is passed on so enterRealm can place the player on the
            // matching side of the destination door.
            TravelResult result = attemptCrossing(player, door, lowerState.getValue(DoorBlock.FACING),
                    threshold.movedTowardPositiveSide(previous, current), gameTime);
            // The next sweep starts from the post-teleport position, and the return skips any
            // further doors in this box. A failed attempt moves on to the next door.
            if (result == TravelResult.SUCCESS) {
                tracking.cooldownUntilTick = gameTime + TELEPORT_COOLDOWN_TICKS;
                tracking.previousPosition = player.position();
                return;
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first failure decides the result. The door must be
     * READY and bound to a realm, and the player must carry no passengers. The saved door record
     * must be PLACED and match the block entity's dimension, position, realm, owner, role and
     * binding revision. The realm must be enterable and have arrival data. Exit-only roles work
     * only inside pocket space, and an internal return door must be the realm's recorded internal
     * door. Permission is checked last.
     */
    public static TravelResult attemptCrossing(ServerPlayer player, RealmDoorBlockEntity door,
            Direction facing, boolean positiveDirection, long gameTime) {
        RealmDoorBinding binding = door.binding();
        if (binding.state() != RealmDoorState.READY || binding.realmId() == null)
            return TravelResult.INVALID_DOOR;
        if (!player.getPassengers().isEmpty()) return TravelResult.UNSUPPORTED_PASSENGERS;
        RealmDoorRecord sourceRecord = RealmDoorSavedData.get(player.server).getDoor(binding.doorId()).orElse(null);
        if (sourceRecord == null || sourceRecord.registryState() != RealmDoorRegistryState.PLACED
                || !Objects.equals(sourceRecord.dimension(), player.serverLevel().dimension())
                || !Objects.equals(sourceRecord.lowerPosition(), door.getBlockPos())
                || !Objects.equals(sourceRecord.realmId(), binding.realmId())
                || !Objects.equals(sourceRecord.ownerId(), binding.ownerId())
                || sourceRecord.role() != binding.role()
                || sourceRecord.bindingRevision() != binding.bindingRevision())
            return TravelResult.INVALID_DOOR;
        if (!supportsTravel(binding.role())) return TravelResult.INVALID_DOOR;

        PocketRealmRecord realm = PocketRealmSavedData.get(player.server).getRealm(binding.realmId()).orElse(null);
        if (realm == null || !isEnterable(realm.lifecycleState()) || realm.arrivalData().isEmpty())
            return TravelResult.REALM_UNAVAILABLE;
        // A role that allows both entering and exiting counts as an entrance, so only exit-only
        // roles return the player.
        boolean exitRole = isExitRole(binding.role());
        if (exitRole && !player.serverLevel().dimension().equals(PocketRealmDimensions.POCKET_SPACE))
            return TravelResult.INVALID_DOOR;
        if (binding.role() == RealmDoorRole.INTERNAL_RETURN
                && (!realm.arrivalData().orElseThrow().internalDoorId().equals(binding.doorId())
                || !realm.arrivalData().orElseThrow().internalDoorPosition().equals(door.getBlockPos())))
            return TravelResult.INVALID_DOOR;
        RealmAction action = exitRole ? RealmAction.EXIT : RealmAction.ENTER;
        // Redstone power at the door block and operator level 2 are passed to the realm's
        // permission check along with the action and door id.
        boolean powered = player.serverLevel().hasNeighborSignal(door.getBlockPos());
        if (!realm.permissions().allows(player.getUUID(), action, binding.doorId(),
                player.hasPermissions(2), false, powered, false))
            return TravelResult.ACCESS_DENIED;
        return exitRole ? returnFromRealm(player, realm, gameTime)
                : enterRealm(player, door, realm, facing, positiveDirection, gameTime);
    }

    private static TravelResult enterRealm(ServerPlayer player, RealmDoorBlockEntity sourceDoor,
            PocketRealmRecord realm, Direction sourceFacing, boolean positiveDirection, long gameTime) {
        RealmTravelSavedData travel = RealmTravelSavedData.get(player.server);
        boolean alreadyInPocketSpace = player.serverLevel().dimension().equals(PocketRealmDimensions.POCKET_SPACE);
        // With nesting disabled, any entry from inside pocket space is refused. Otherwise the
        // saved stack depth is capped; for example, a maximum of 3 refuses entry when 3 contexts
        // are already stacked.
        if (!PocketRealmsServerConfig.ALLOW_NESTED_REALMS.get() && alreadyInPocketSpace)
            return TravelResult.NESTING_LIMIT;
        if (travel.depth(player.getUUID()) >= PocketRealmsServerConfig.MAXIMUM_NESTING_DEPTH.get())
            return TravelResult.NESTING_LIMIT;
        ServerLevel destination = player.server.getLevel(PocketRealmDimensions.POCKET_SPACE);
        if (destination == null) return TravelResult.DESTINATION_UNAVAILABLE;
        RealmArrivalData arrival = realm.arrivalData().orElseThrow();
        BlockState destinationDoor = destination.getBlockState(arrival.internalDoorPosition());
        // If the internal door position does not show a realm door, the chunk is fetched with
        // getChunkAt and the block is read again before giving up.
        if (!(destinationDoor.getBlock() instanceof RealmDoorBlock)) {
            destination.getChunkAt(arrival.internalDoorPosition());
            destinationDoor = destination.getBlockState(arrival.internalDoorPosition());
            if (!(destinationDoor.getBlock() instanceof RealmDoorBlock)) return TravelResult.DESTINATION_UNAVAILABLE;
        }

        // A source realm is recorded only when the player enters from inside pocket space, found
        // by the realm owning the source door's x/z column.
        UUID sourceRealm = alreadyInPocketSpace
                ? PocketRealmSavedData.get(player.server)
                .getRealmAt(sourceDoor.getBlockPos().getX(), sourceDoor.getBlockPos().getZ())
                .map(PocketRealmRecord::realmId).orElse(null)
                : null;
        // The context keeps the source door, dimension, door position, player position, rotation
        // and tick, so returnFromRealm can go back to this door. It is pushed before the teleport.
        TravelContext context = new TravelContext(sourceDoor.binding().doorId(), sourceRealm,
                player.serverLevel().dimension(), sourceDoor.getBlockPos(), player.position(),
                player.getYRot(), player.getXRot(), gameTime);
        travel.push(player.getUUID(), context);

        Direction destinationFacing = destinationDoor.getValue(DoorBlock.FACING);
        // The player comes out on the opposite side of the internal door from the direction they
        // walked.
        Vec3 target = new DoorThreshold(arrival.internalDoorPosition(), destinationFacing)
                .exitPosition(!positiveDirection);
        // If the spot beside the internal door is blocked, unsupported or in fluid, the realm's
        // recorded safe position is used instead, without a further safety check.
        if (!safeForPlayer(destination, target)) target = Vec3.atBottomCenterOf(arrival.safePosition());
        addTemporaryTicket(destination, BlockPos.containing(target), gameTime);
        sendTransition(player, realm.realmId(), true);
        player.teleportTo(destination, target.x, target.y, target.z,
                rotatedYaw(player.getYRot(), sourceFacing, destinationFacing), player.getXRot());
        return TravelResult.SUCCESS;
    }

    /**
     * The context is only peeked while the destination is resolved and checked, and it is popped
     * after the teleport, so every failed return leaves the stack intact.
     */
    private static TravelResult returnFromRealm(ServerPlayer player, PocketRealmRecord realm, long gameTime) {
        RealmTravelSavedData travel = RealmTravelSavedData.get(player.server);
        TravelContext context = travel.peek(player.getUUID()).orElse(null);
        Optional<RealmDoorRecord> destinationRecord = context == null ? Optional.empty()
                : RealmDoorSavedData.get(player.server).getDoor(context.sourceDoorId())
                .filter(record -> validPlacedRecord(record, context));
        // If the door the player came through is gone or has moved, the realm's exterior fallback
        // door is used instead. A context that exists is still popped on success.
        if (destinationRecord.isEmpty()) destinationRecord = fallbackExterior(player.server, realm);
        if (destinationRecord.isEmpty()) return TravelResult.DESTINATION_UNAVAILABLE;
        RealmDoorRecord record = destinationRecord.orElseThrow();
        ServerLevel destination = player.server.getLevel(record.dimension());
        if (destination == null) return TravelResult.DESTINATION_UNAVAILABLE;
        destination.getChunkAt(record.lowerPosition());
        BlockState state = destination.getBlockState(record.lowerPosition());
        // The block entity at the recorded position must carry the same door id, so a different
        // door placed at that spot is not used.
        if (!(destination.getBlockEntity(record.lowerPosition()) instanceof RealmDoorBlockEntity door)
                || !door.binding().doorId().equals(record.doorId()) || !(state.getBlock() instanceof RealmDoorBlock))
            return TravelResult.DESTINATION_UNAVAILABLE;

        Direction facing = state.getValue(DoorBlock.FACING);
        Vec3 target = new DoorThreshold(record.lowerPosition(), facing).exitPosition(true);
        // If the spot beside the door is unsafe, the recorded player position from entry is tried,
        // but only when it lies in the destination's dimension.
        if (!safeForPlayer(destination, target) && context != null
                && context.sourceDimension().equals(destination.dimension()))
            target = context.sourcePosition();
        if (!safeForPlayer(destination, target)) return TravelResult.DESTINATION_UNAVAILABLE;
        addTemporaryTicket(destination, BlockPos.containing(target), gameTime);
        sendTransition(player, realm.realmId(), false);
        float yaw = context == null ? player.getYRot() : context.sourceYaw();
        float pitch = context == null ? player.getXRot() : context.sourcePitch();
        player.teleportTo(destination, target.x, target.y, target.z, yaw, pitch);
        if (context != null) travel.pop(player.getUUID());
        return TravelResult.SUCCESS;
    }

    private static boolean validPlacedRecord(RealmDoorRecord record, TravelContext context) {
        return record.registryState() == RealmDoorRegistryState.PLACED
                && record.dimension() != null && record.lowerPosition() != null
                && record.dimension().equals(context.sourceDimension())
                && record.lowerPosition().equals(context.sourceDoorPosition());
    }

    /**
     * Only placed entrance and gate doors outside pocket space qualify. The realm's primary door
     * is preferred; otherwise the door with the lowest UUID is chosen, so the pick is the same
     * every time.
     */
    private static Optional<RealmDoorRecord> fallbackExterior(MinecraftServer server, PocketRealmRecord realm) {
        List<RealmDoorRecord> candidates = RealmDoorSavedData.get(server).doorsForRealm(realm.realmId()).stream()
                .filter(record -> record.registryState() == RealmDoorRegistryState.PLACED)
                .filter(record -> record.dimension() != null && record.lowerPosition() != null)
                .filter(record -> !record.dimension().equals(PocketRealmDimensions.POCKET_SPACE))
                .filter(record -> record.role() == RealmDoorRole.PRIMARY_ENTRANCE
                        || record.role() == RealmDoorRole.SECONDARY_ENTRANCE
                        || record.role() == RealmDoorRole.ADMINISTRATIVE_GATE)
                .toList();
        Optional<UUID> primary = realm.primaryDoorId();
        if (primary.isPresent()) {
            Optional<RealmDoorRecord> exact = candidates.stream()
                    .filter(record -> record.doorId().equals(primary.orElseThrow()))
                    .findFirst();
            if (exact.isPresent()) return exact;
        }
        return candidates.stream().sorted((a, b) -> a.doorId().compareTo(b.doorId())).findFirst();
    }

    private static boolean supportsTravel(RealmDoorRole role) {
        return role != null && (role.mayEnterRealm() || role.mayExitRealm());
    }

    private static boolean isExitRole(RealmDoorRole role) {
        return role.mayExitRealm() && !role.mayEnterRealm();
    }

    private static boolean isEnterable(RealmLifecycleState state) {
        return state == RealmLifecycleState.READY || state == RealmLifecycleState.ACTIVE
                || state == RealmLifecycleState.DORMANT;
    }

    /**
     * Safe means the feet and head blocks have no collision shape and no fluid, and the block
     * below has a sturdy top face.
     */
    private static boolean safeForPlayer(ServerLevel level, Vec3 target) {
        BlockPos feet = BlockPos.containing(target);
        return level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                && level.getBlockState(feet).getFluidState().isEmpty()
                && level.getBlockState(feet.above()).getFluidState().isEmpty()
                && level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP);
    }

    /**
     * Turns the yaw by the difference between the door facings, plus a half turn. Example: from a
     * north door (180) to an east door (270), a yaw of 0 becomes 0 + 270 - 180 + 180 = 270.
     */
    private static float rotatedYaw(float yaw, Direction source, Direction destination) {
        return yaw + destination.toYRot() - source.toYRot() + 180.0F;
    }

    private static void sendTransition(ServerPlayer player, UUID realmId, boolean entering) {
        PocketRealmsNetwork.CHANNEL.send(new ClientboundTravelTransitionPacket(realmId, entering),
                PacketDistributor.PLAYER.with(player));
    }

    /**
     * Keeps a radius-2 portal ticket on the target chunk for 40 ticks and loads that chunk right
     * away, so the area stays loaded while the player arrives.
     */
    private static void addTemporaryTicket(ServerLevel level, BlockPos position, long gameTime) {
        ChunkPos chunk = new ChunkPos(position);
        level.getChunkSource().addRegionTicket(TicketType.PORTAL, chunk, TICKET_RADIUS, position);
        TEMPORARY_TICKETS.put(new ChunkTicketKey(level.dimension(), chunk, position), gameTime + 40L);
        level.getChunkAt(position);
    }

    /**
     * Removes entries whose expiry tick has come. If the level no longer exists, the entry is
     * dropped without releasing a ticket.
     */
    private static void releaseExpiredTickets(MinecraftServer server, long gameTime) {
        TEMPORARY_TICKETS.entrySet().removeIf(entry -> {
            if (entry.getValue() > gameTime) return false;
            ChunkTicketKey key = entry.getKey();
            ServerLevel level = server.getLevel(key.dimension);
            if (level != null)
                level.getChunkSource().removeRegionTicket(TicketType.PORTAL, key.chunk, TICKET_RADIUS, key.position);
            return true;
        });
    }

    private record ChunkTicketKey(ResourceKey<Level> dimension, ChunkPos chunk, BlockPos position) {
    }

    /**
     * Mutable per-player sweep state, read and updated only by tickPlayer. dimension stays null
     * until the player's first tick.
     */
    private static final class DoorCrossingState {
        private Vec3 previousPosition;
        private ResourceKey<Level> dimension;
        private long cooldownUntilTick;

        private DoorCrossingState(Vec3 previousPosition, long cooldownUntilTick) {
            this.previousPosition = previousPosition;
            this.cooldownUntilTick = cooldownUntilTick;
        }
    }
}
