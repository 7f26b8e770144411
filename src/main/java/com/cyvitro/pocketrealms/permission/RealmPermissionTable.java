/*
 * Keeps one realm's owner, access policy, explicit per-player roles and per-door rules, and
 * decides whether a player may perform an action. Each mutator bumps a revision counter only when
 * it actually changes something, so repeating a call with the same value leaves the revision as it
 * was. The owner is held apart from the role map, which is kept free of the owner's id, so
 * ownership alone grants access. allows applies bans, role capabilities, the realm policy and an
 * optional door rule in a fixed order, and save and load round-trip the table through NBT with a
 * schema version and an owner check.
 */
package com.cyvitro.pocketrealms.permission;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class RealmPermissionTable {
    public static final int SCHEMA_VERSION = 1;
    private UUID ownerId;
    private RealmAccessPolicy accessPolicy;
    private final Map<UUID, RealmRole> playerRoles;
    private final Map<UUID, DoorAccessRule> doorRules;
    /**
     * Counts effective changes; it is saved with the table and must be non-negative when loaded.
     */
    private long revision;

    public RealmPermissionTable(UUID ownerId) { this(ownerId, RealmAccessPolicy.PRIVATE, new HashMap<>(), new HashMap<>(), 0); }
    private RealmPermissionTable(UUID ownerId, RealmAccessPolicy accessPolicy, Map<UUID, RealmRole> playerRoles,
            Map<UUID, DoorAccessRule> doorRules, long revision) {
        if (ownerId == null || accessPolicy == null || revision < 0) throw new IllegalArgumentException("Permission table identity is invalid");
        this.ownerId = ownerId;
        this.accessPolicy = accessPolicy;
        // The maps are copied into new HashMaps and any entry for the owner is dropped, keeping
        // the rule that the owner has no explicit role.
        this.playerRoles = new HashMap<>(playerRoles);
        this.playerRoles.remove(ownerId);
        this.doorRules = new HashMap<>(doorRules);
        this.revision = revision;
    }

    public UUID ownerId() { return ownerId; }
    public RealmAccessPolicy accessPolicy() { return accessPolicy; }
    public long revision() { return revision; }
    public Map<UUID, RealmRole> playerRoles() { return Collections.unmodifiableMap(playerRoles); }
    public Map<UUID, DoorAccessRule> doorRules() { return Collections.unmodifiableMap(doorRules); }
    /**
     * Team membership is not considered here, so a team member with no entry reports VISITOR even
     * though allows treats them as OPERATOR.
     */
    public RealmRole roleOf(UUID playerId) { return ownerId.equals(playerId) ? RealmRole.OWNER : playerRoles.getOrDefault(playerId, RealmRole.VISITOR); }
    public Optional<RealmRole> explicitRole(UUID playerId) { return Optional.ofNullable(playerRoles.get(playerId)); }
    public void setAccessPolicy(RealmAccessPolicy policy) { if (policy == null) throw new IllegalArgumentException("Access policy is required"); if (policy != accessPolicy) { accessPolicy = policy; revision++; } }
    public void setPlayerRole(UUID playerId, RealmRole role) {
        if (playerId == null || role == null || role == RealmRole.OWNER) throw new IllegalArgumentException("Use ownership transfer to assign OWNER");
        if (ownerId.equals(playerId)) throw new IllegalArgumentException("The owner cannot have an explicit role");
        // put returns the previous role, or null if there was none; enum identity comparison means
        // assigning the same role again leaves the revision unchanged.
        if (playerRoles.put(playerId, role) != role) revision++;
    }
    public void removePlayerRole(UUID playerId) { if (playerRoles.remove(playerId) != null) revision++; }
    public void setDoorRule(UUID doorId, DoorAccessRule rule) {
        if (doorId == null || rule == null) throw new IllegalArgumentException("Door rule identity is required");
        // A new door has no previous rule, so equals(null) is false and the revision still bumps.
        if (!rule.equals(doorRules.put(doorId, rule))) revision++;
    }
    public void removeDoorRule(UUID doorId) { if (doorRules.remove(doorId) != null) revision++; }

    public void transferOwnership(UUID newOwnerId) {
        if (newOwnerId == null) throw new IllegalArgumentException("New owner is required");
        if (newOwnerId.equals(ownerId)) return;
        UUID oldOwner = ownerId;
        ownerId = newOwnerId;
        // Removing the new owner's entry keeps the owner out of the role map; the previous owner
        // stays in the realm as ADMINISTRATOR.
        playerRoles.remove(newOwnerId);
        playerRoles.put(oldOwner, RealmRole.ADMINISTRATOR);
        revision++;
    }

    public boolean allows(UUID playerId, RealmAction action, UUID doorId, boolean serverOperator,
            boolean integratedTeamMember, boolean redstonePowered, boolean hasRequiredKey) {
        if (playerId == null || action == null) return false;
        // Leaving is allowed even for banned players, and server operators skip every check after
        // this one, including the ban.
        if (action == RealmAction.EXIT) return true;
        if (serverOperator) return true;
        RealmRole explicit = playerRoles.get(playerId);
        // The ban is checked before ownership, but the owner never has an entry, so an owner
        // cannot be banned.
        if (explicit == RealmRole.BANNED) return false;
        if (ownerId.equals(playerId)) return true;
        // A player with no entry counts as OPERATOR when on the integrated team, and as VISITOR
        // otherwise.
        RealmRole effective = explicit != null ? explicit : integratedTeamMember ? RealmRole.OPERATOR : RealmRole.VISITOR;
        if (!roleAllows(effective, action)) return false;
        // Only ENTER goes on to policies and door rules; every other action also needs an entry or
        // team membership, so an unlisted visitor can only enter and exit.
        if (action != RealmAction.ENTER) return explicit != null || integratedTeamMember;
        // BANNED has already returned false, so invited here just means the player has an entry.
        boolean invited = explicit != null && explicit != RealmRole.BANNED;
        if (!policyAllows(accessPolicy, effective, invited, integratedTeamMember, redstonePowered, hasRequiredKey)) return false;
        // Without a door id or a rule for that door, the realm policy alone decides. Example: in a
        // TEAM realm, a team member with no entry meets an INVITE_ONLY door whose allow list omits
        // them; they count as OPERATOR, pass the realm check, and are then denied because
        // doorInvited is false.
        DoorAccessRule rule = doorId == null ? null : doorRules.get(doorId);
        if (rule == null) return true;
        // The door's deny list overrides any role or invitation, while its allow list only adds an
        // invitation; the door policy must pass on top of the realm policy.
        if (rule.deniedPlayers().contains(playerId)) return false;
        boolean doorInvited = invited || rule.allowedPlayers().contains(playerId);
        return policyAllows(rule.policy(), effective, doorInvited, integratedTeamMember, redstonePowered, hasRequiredKey);
    }

    private static boolean policyAllows(RealmAccessPolicy policy, RealmRole role, boolean invited,
            boolean teamMember, boolean powered, boolean hasKey) {
        return switch (policy) {
            // Owners have already returned true, so PRIVATE admits only administrators, and even a
            // BUILDER with an entry is refused.
            case PRIVATE -> role == RealmRole.ADMINISTRATOR;
            case INVITE_ONLY -> invited;
            case TEAM -> teamMember || invited;
            case PUBLIC -> true;
            case REDSTONE_CONTROLLED -> powered;
            case KEY_REQUIRED -> hasKey;
            case LOCKED -> false;
        };
    }

    /**
     * Gives each role its capabilities regardless of policy: ADMINISTRATOR may do everything
     * except DELETE_REALM, and OPERATOR gets BUILDER's set minus BUILD and BREAK.
     */
    private static boolean roleAllows(RealmRole role, RealmAction action) {
        if (role == RealmRole.BANNED) return false;
        if (role == RealmRole.ADMINISTRATOR) return action != RealmAction.DELETE_REALM;
        if (role == RealmRole.BUILDER) return EnumSet.of(RealmAction.ENTER, RealmAction.EXIT, RealmAction.BUILD,
                RealmAction.BREAK, RealmAction.USE_BLOCKS, RealmAction.USE_INVENTORIES, RealmAction.USE_MACHINES,
                RealmAction.INTERACT_ENTITIES, RealmAction.REQUEST_SNAPSHOT).contains(action);
        if (role == RealmRole.OPERATOR) return EnumSet.of(RealmAction.ENTER, RealmAction.EXIT, RealmAction.USE_BLOCKS,
                RealmAction.USE_INVENTORIES, RealmAction.USE_MACHINES, RealmAction.INTERACT_ENTITIES,
                RealmAction.REQUEST_SNAPSHOT).contains(action);
        // Reached by VISITOR and OWNER, but allows returns earlier for the owner, so in practice
        // this is the visitor set.
        return action == RealmAction.ENTER || action == RealmAction.EXIT || action == RealmAction.USE_BLOCKS
                || action == RealmAction.INTERACT_ENTITIES;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("SchemaVersion", SCHEMA_VERSION);
        tag.putUUID("OwnerId", ownerId);
        tag.putString("AccessPolicy", accessPolicy.name());
        tag.putLong("Revision", revision);
        ListTag roles = new ListTag();
        // Sorting by UUID makes the same table save its lists in the same order, whatever the
        // HashMap iteration order.
        playerRoles.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            CompoundTag encoded = new CompoundTag();
            encoded.putUUID("PlayerId", entry.getKey());
            encoded.putString("Role", entry.getValue().name());
            roles.add(encoded);
        });
        tag.put("Roles", roles);
        ListTag rules = new ListTag();
        doorRules.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            // The door id is added to the compound the rule itself produced, so load reads both
            // from one entry.
            CompoundTag encoded = entry.getValue().save();
            encoded.putUUID("DoorId", entry.getKey());
            rules.add(encoded);
        });
        tag.put("DoorRules", rules);
        return tag;
    }

    public static RealmPermissionTable load(CompoundTag tag, UUID expectedOwner) {
        if (tag.getInt("SchemaVersion") != SCHEMA_VERSION || !tag.hasUUID("OwnerId")) throw new IllegalArgumentException("Unsupported permission table schema");
        UUID owner = tag.getUUID("OwnerId");
        // A table saved for a different owner is refused rather than loaded.
        if (!owner.equals(expectedOwner)) throw new IllegalArgumentException("Permission owner mismatch");
        Map<UUID, RealmRole> roles = new HashMap<>();
        ListTag encodedRoles = tag.getList("Roles", Tag.TAG_COMPOUND);
        // At most 4096 entries are read per list, and entries without a UUID are skipped; a
        // repeated id keeps the last value read, and an unknown role name makes valueOf throw
        // IllegalArgumentException.
        for (int i = 0; i < Math.min(encodedRoles.size(), 4096); i++) {
            CompoundTag encoded = encodedRoles.getCompound(i);
            if (encoded.hasUUID("PlayerId")) roles.put(encoded.getUUID("PlayerId"), RealmRole.valueOf(encoded.getString("Role")));
        }
        Map<UUID, DoorAccessRule> rules = new HashMap<>();
        ListTag encodedRules = tag.getList("DoorRules", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(encodedRules.size(), 4096); i++) {
            CompoundTag encoded = encodedRules.getCompound(i);
            if (encoded.hasUUID("DoorId")) rules.put(encoded.getUUID("DoorId"), DoorAccessRule.load(encoded));
        }
        // The constructor rechecks the revision and drops any role entry saved for the owner.
        return new RealmPermissionTable(owner, RealmAccessPolicy.valueOf(tag.getString("AccessPolicy")), roles, rules, tag.getLong("Revision"));
    }
}
