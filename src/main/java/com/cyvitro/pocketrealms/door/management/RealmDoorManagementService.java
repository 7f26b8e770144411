/*
 * Validates and applies server-side changes to realm doors and realm ownership, and reports the
 * outcome as a RealmManagementResult code instead of throwing. Each public method looks the realm
 * up in PocketRealmSavedData, checks its lifecycle state and the actor's rights, and changes state
 * only after every check passes. Changes land in several places that must agree: the realm record
 * (door list, door rules, primary door, owner), the door registry in RealmDoorSavedData, and the
 * binding held by a door item stack or a loaded door block entity. updateLoadedDoor only touches
 * doors whose chunk is already loaded, so transferOwnership loads those chunks first and revoke
 * does not.
 */
package com.cyvitro.pocketrealms.door.management;

import com.cyvitro.pocketrealms.door.RealmDoorRegistryState;
import com.cyvitro.pocketrealms.door.RealmDoorRole;
import com.cyvitro.pocketrealms.door.RealmDoorSettings;
import com.cyvitro.pocketrealms.door.RealmDoorState;
import com.cyvitro.pocketrealms.door.binding.RealmDoorBinding;
import com.cyvitro.pocketrealms.door.binding.RealmDoorRecord;
import com.cyvitro.pocketrealms.door.binding.RealmDoorSavedData;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.door.item.RealmDoorItem;
import com.cyvitro.pocketrealms.permission.DoorAccessRule;
import com.cyvitro.pocketrealms.permission.RealmAction;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.core.RealmCoreBlockEntity;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;

import java.util.EnumSet;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DoorBlock;

/** Server-side door attunement, binding, revocation and realm ownership transfer. */
public final class RealmDoorManagementService {
    /**
     * Roles accepted by bindAdditional; PRIMARY_ENTRANCE is not among them, so this path can never
     * bind a door as a primary entrance.
     */
    private static final EnumSet<RealmDoorRole> ADDITIONAL_ROLES = EnumSet.of(
            RealmDoorRole.SECONDARY_ENTRANCE, RealmDoorRole.EMERGENCY_EXIT,
            RealmDoorRole.ONE_WAY_ENTRANCE, RealmDoorRole.ONE_WAY_EXIT,
            RealmDoorRole.ADMINISTRATIVE_GATE);

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private RealmDoorManagementService() {
    }

    /**
     * Checks run in a fixed order: item type, realm existence, lifecycle state, the MANAGE_DOORS
     * right, then whether the item is already bound. The first check that fails decides the
     * returned code.
     */
    public static RealmManagementResult attuneDoorItem(ServerPlayer actor, UUID realmId, ItemStack stack) {
        if (!(stack.getItem() instanceof RealmDoorItem)) {
            return RealmManagementResult.INVALID_DOOR;
        }
        PocketRealmSavedData realms = PocketRealmSavedData.get(actor.server);
        PocketRealmRecord realm = realms.getRealm(realmId).orElse(null);
        if (realm == null) {
            return RealmManagementResult.REALM_NOT_FOUND;
        }
        if (!enterable(realm.lifecycleState())) {
            return RealmManagementResult.REALM_UNAVAILABLE;
        }
        if (!mayManage(actor, realm, RealmAction.MANAGE_DOORS)) {
            return RealmManagementResult.ACCESS_DENIED;
        }
        // A stack whose binding is already bound is rejected, so attuning cannot move a door from
        // one realm to another.
        if (RealmDoorItem.readBinding(stack).map(RealmDoorBinding::isBound).orElse(false)) {
            return RealmManagementResult.INVALID_DOOR;
        }
        // An unbound binding already on the stack keeps its door id; a stack with no binding gets
        // a fresh random id.
        UUID doorId = RealmDoorItem.readBinding(stack)
                .map(RealmDoorBinding::doorId)
                .orElseGet(UUID::randomUUID);
        // The new binding is owned by the realm owner, not the actor, and starts READY as a
        // secondary entrance with default settings at revision 1.
        RealmDoorBinding binding = new RealmDoorBinding(doorId, realmId, realm.ownerId(),
                RealmDoorState.READY, RealmDoorRole.SECONDARY_ENTRANCE,
                RealmDoorSettings.DEFAULT, 1L);
        // Registration comes before any other write, so a refusal leaves the stack, the door rules
        // and the realm's door list untouched.
        if (!RealmDoorSavedData.get(actor.server).registerAttuned(binding,
                actor.serverLevel().getGameTime())) {
            return RealmManagementResult.INVALID_DOOR;
        }
        RealmDoorItem.writeBinding(stack, binding);
        // Attuned doors always get a private rule; unlike bindAdditional, the caller cannot choose
        // the rule here.
        realm.permissions().setDoorRule(doorId, DoorAccessRule.privateDoor());
        realms.addDoor(realmId, doorId, false);
        realms.permissionsChanged(realmId);
        return RealmManagementResult.SUCCESS;
    }

    /**
     * A null role fails the ADDITIONAL_ROLES check, because EnumSet.contains(null) is false, and
     * yields INVALID_ROLE.
     */
    public static RealmManagementResult bindAdditional(ServerPlayer actor, UUID realmId,
            RealmDoorBlockEntity door, RealmDoorRole role, DoorAccessRule accessRule) {
        if (door == null || accessRule == null) {
            return RealmManagementResult.INVALID_DOOR;
        }
        if (!ADDITIONAL_ROLES.contains(role)) {
            return RealmManagementResult.INVALID_ROLE;
        }
        PocketRealmSavedData realms = PocketRealmSavedData.get(actor.server);
        PocketRealmRecord realm = realms.getRealm(realmId).orElse(null);
        if (realm == null) {
            return RealmManagementResult.REALM_NOT_FOUND;
        }
        if (!enterable(realm.lifecycleState())) {
            return RealmManagementResult.REALM_UNAVAILABLE;
        }
        if (!mayManage(actor, realm, RealmAction.MANAGE_DOORS)) {
            return RealmManagementResult.ACCESS_DENIED;
        }
        // The actor's current dimension must match the role: roles that need pocket space can only
        // be bound from inside the pocket dimension, and all other roles only from outside it.
        boolean inPocketSpace = actor.serverLevel().dimension().equals(PocketRealmDimensions.POCKET_SPACE);
        if (role.requiresPocketSpace() != inPocketSpace) {
            return RealmManagementResult.INVALID_ROLE;
        }
        // Inside pocket space, the door's lower block must lie within this realm's build bounds,
        // so a door standing in another area cannot be bound to it.
        if (inPocketSpace && !realm.buildBounds().contains(
                door.getBlockPos().getX(),
                door.getBlockPos().getY(),
                door.getBlockPos().getZ())) {
            return RealmManagementResult.INVALID_DOOR;
        }
        RealmDoorBinding current = door.binding();
        // Only an UNBOUND door with no realm qualifies. A door with an owner can be bound only
        // by that owner.
        if (current.state() != RealmDoorState.UNBOUND || current.realmId() != null
                || (current.ownerId() != null && !current.ownerId().equals(actor.getUUID()))) {
            return RealmManagementResult.INVALID_DOOR;
        }
        // Cross-checks the block entity against the registry: its door id must be registered as
        // PLACED, in the actor's dimension, at exactly this block position.
        RealmDoorRecord placed = RealmDoorSavedData.get(actor.server)
                .getDoor(current.doorId()).orElse(null);
        if (placed == null || placed.registryState() != RealmDoorRegistryState.PLACED
                || !Objects.equals(placed.dimension(), actor.serverLevel().dimension())
                || !Objects.equals(placed.lowerPosition(), door.getBlockPos())) {
            return RealmManagementResult.INVALID_DOOR;
        }
        // Keeps the door id and settings, takes the realm owner as owner and raises the revision
        // by one, so revision 3 becomes 4.
        RealmDoorBinding bound = new RealmDoorBinding(current.doorId(), realmId, realm.ownerId(),
                RealmDoorState.READY, role, current.settings(), current.bindingRevision() + 1L);
        // The block entity is updated before registration; if registerPlaced refuses, the old
        // binding is put back so the block and the registry do not disagree.
        door.setBinding(bound);
        if (!RealmDoorSavedData.get(actor.server).registerPlaced(actor.serverLevel(),
                door.getBlockPos(), door.getBlockState().getValue(DoorBlock.FACING), bound)) {
            door.setBinding(current);
            return RealmManagementResult.INVALID_DOOR;
        }
        realm.permissions().setDoorRule(bound.doorId(), accessRule);
        realms.addDoor(realmId, bound.doorId(), false);
        realms.permissionsChanged(realmId);
        return RealmManagementResult.SUCCESS;
    }

    /**
     * The internal arrival door can never be revoked. A door that is not recorded for this realm
     * reports DOOR_NOT_FOUND, and revoking the primary door first promotes a replacement.
     */
    public static RealmManagementResult revoke(ServerPlayer actor, UUID realmId, UUID doorId) {
        PocketRealmSavedData realms = PocketRealmSavedData.get(actor.server);
        PocketRealmRecord realm = realms.getRealm(realmId).orElse(null);
        if (realm == null) {
            return RealmManagementResult.REALM_NOT_FOUND;
        }
        if (!enterable(realm.lifecycleState())) {
            return RealmManagementResult.REALM_UNAVAILABLE;
        }
        if (!mayManage(actor, realm, RealmAction.MANAGE_DOORS)) {
            return RealmManagementResult.ACCESS_DENIED;
        }
        if (realm.arrivalData().map(arrival -> arrival.internalDoorId().equals(doorId)).orElse(false)) {
            return RealmManagementResult.INVALID_DOOR;
        }
        RealmDoorSavedData doors = RealmDoorSavedData.get(actor.server);
        RealmDoorRecord record = doors.getDoor(doorId).orElse(null);
        // Checking the record's realm id stops a manager of one realm from revoking another
        // realm's door just by knowing its id.
        if (record == null || !realmId.equals(record.realmId())) {
            return RealmManagementResult.DOOR_NOT_FOUND;
        }
        if (realm.primaryDoorId().map(doorId::equals).orElse(false)) {
            // Picks the first door other than this one that is not revoked and is a secondary or
            // primary entrance. Emergency exits, one-way doors and administrative gates never
            // qualify.
            RealmDoorRecord replacement = doors.doorsForRealm(realmId).stream()
                    .filter(candidate -> !candidate.doorId().equals(doorId))
                    .filter(candidate -> candidate.registryState() != RealmDoorRegistryState.REVOKED)
                    .filter(candidate -> candidate.role() == RealmDoorRole.SECONDARY_ENTRANCE
                            || candidate.role() == RealmDoorRole.PRIMARY_ENTRANCE)
                    .findFirst()
                    .orElse(null);
            // Without a replacement nothing has been changed yet, so the current primary door
            // stays as it is.
            if (replacement == null) {
                return RealmManagementResult.PRIMARY_DOOR_REQUIRED;
            }
            realms.designatePrimaryDoor(realmId, replacement.doorId());
        }
        // The block entity is disabled only if its chunk is loaded; a door in an unloaded chunk is
        // changed solely through the registry revoke that follows.
        updateLoadedDoor(actor.server, record, RealmDoorState.DISABLED, null);
        doors.revoke(doorId, actor.serverLevel().getGameTime());
        realms.removeDoor(realmId, doorId);
        return RealmManagementResult.SUCCESS;
    }

    /**
     * Unlike the other methods, this does not use mayManage: only the current owner or an operator
     * with permission level 2 may transfer. Naming the current owner as the new owner returns
     * INVALID_OWNER.
     */
    public static RealmManagementResult transferOwnership(ServerPlayer actor, UUID realmId, UUID newOwnerId) {
        if (newOwnerId == null) {
            return RealmManagementResult.INVALID_OWNER;
        }
        PocketRealmSavedData realms = PocketRealmSavedData.get(actor.server);
        PocketRealmRecord realm = realms.getRealm(realmId).orElse(null);
        if (realm == null) {
            return RealmManagementResult.REALM_NOT_FOUND;
        }
        if (!enterable(realm.lifecycleState())) {
            return RealmManagementResult.REALM_UNAVAILABLE;
        }
        if (!realm.ownerId().equals(actor.getUUID()) && !actor.hasPermissions(2)) {
            return RealmManagementResult.ACCESS_DENIED;
        }
        if (newOwnerId.equals(realm.ownerId())) {
            return RealmManagementResult.INVALID_OWNER;
        }
        // The timestamp comes from the overworld's game time, whereas the other methods use the
        // actor's own level.
        long gameTime = actor.server.overworld().getGameTime();
        RealmDoorSavedData doors = RealmDoorSavedData.get(actor.server);
        // Updates run in this order: the realm record, the door registry, each door block entity,
        // then the realm core.
        realms.transferOwnership(realmId, newOwnerId);
        doors.transferRealmOwnership(realmId, newOwnerId, gameTime);
        for (RealmDoorRecord record : doors.doorsForRealm(realmId)) {
            // Load the chunk of each placed door so its block entity can be updated below.
            if (record.registryState() == RealmDoorRegistryState.PLACED
                    && record.dimension() != null && record.lowerPosition() != null) {
                ServerLevel level = actor.server.getLevel(record.dimension());
                if (level != null) {
                    // Without this load, updateLoadedDoor would skip the door because its chunk
                    // is not loaded.
                    level.getChunkAt(record.lowerPosition());
                }
            }
            // This runs for every registry record for the realm; records without a dimension or
            // position, or in unloaded chunks, are skipped inside updateLoadedDoor.
            updateLoadedDoor(actor.server, record, null, newOwnerId);
        }
        // The realm core block is loaded and given the new owner as well; if the pocket level is
        // unavailable, the core is left as it is.
        realm.arrivalData().ifPresent(arrival -> {
            ServerLevel pocket = actor.server.getLevel(PocketRealmDimensions.POCKET_SPACE);
            if (pocket != null) {
                pocket.getChunkAt(arrival.corePosition());
            }
            if (pocket != null
                    && pocket.getBlockEntity(arrival.corePosition()) instanceof RealmCoreBlockEntity core) {
                core.transferOwnership(realmId, newOwnerId);
            }
        });
        return RealmManagementResult.SUCCESS;
    }

    /** Rewrites the binding of a loaded door; a null state or owner keeps the current value. */
    private static void updateLoadedDoor(MinecraftServer server, RealmDoorRecord record,
            RealmDoorState state, UUID newOwnerId) {
        if (record.dimension() == null || record.lowerPosition() == null) {
            return;
        }
        ServerLevel level = server.getLevel(record.dimension());
        // hasChunkAt is checked instead of calling getChunkAt, so this method never loads a chunk
        // on its own.
        if (level == null || !level.hasChunkAt(record.lowerPosition())) {
            return;
        }
        // Matching the door id leaves alone any different door that now stands at the recorded
        // position.
        if (level.getBlockEntity(record.lowerPosition()) instanceof RealmDoorBlockEntity door
                && door.binding().doorId().equals(record.doorId())) {
            RealmDoorBinding binding = door.binding();
            // The revision rises on every rewrite, even when both state and owner are null and
            // nothing else changes.
            door.setBinding(new RealmDoorBinding(binding.doorId(), binding.realmId(),
                    newOwnerId == null ? binding.ownerId() : newOwnerId,
                    state == null ? binding.state() : state, binding.role(), binding.settings(),
                    binding.bindingRevision() + 1L));
        }
    }

    /**
     * Passes the actor's id, the action, null and the actor's operator status (permission level
     * 2); the three trailing flags are always false on this path.
     */
    private static boolean mayManage(ServerPlayer actor, PocketRealmRecord realm, RealmAction action) {
        return realm.permissions().allows(actor.getUUID(), action, null, actor.hasPermissions(2),
                false, false, false);
    }

    /**
     * Only READY, ACTIVE and DORMANT count as available; any other lifecycle state makes every
     * public method return REALM_UNAVAILABLE.
     */
    private static boolean enterable(RealmLifecycleState state) {
        return state == RealmLifecycleState.READY
                || state == RealmLifecycleState.ACTIVE
                || state == RealmLifecycleState.DORMANT;
    }
}
