/*
 * Holds a door's access policy with its allowed and denied player sets, and converts the rule to
 * and from NBT. The constructor normalises every instance, so rules loaded from NBT pass through
 * the same rules as new ones.
 */
package com.cyvitro.pocketrealms.permission;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record DoorAccessRule(RealmAccessPolicy policy, Set<UUID> allowedPlayers, Set<UUID> deniedPlayers) {
    public DoorAccessRule {
        if (policy == null || allowedPlayers == null || deniedPlayers == null) throw new IllegalArgumentException("Door access rule must be complete");
        // Deny wins: a player in both sets is dropped from allowed, so allowed {A, B} with denied
        // {B} becomes allowed {A}. Both sets are copied first, so later edits to the caller's sets
        // do not reach this rule.
        Set<UUID> allowed = new HashSet<>(allowedPlayers); Set<UUID> denied = new HashSet<>(deniedPlayers); allowed.removeAll(denied);
        allowedPlayers = Collections.unmodifiableSet(allowed); deniedPlayers = Collections.unmodifiableSet(denied);
    }
    public static DoorAccessRule publicDoor() { return new DoorAccessRule(RealmAccessPolicy.PUBLIC, Set.of(), Set.of()); }
    public static DoorAccessRule privateDoor() { return new DoorAccessRule(RealmAccessPolicy.PRIVATE, Set.of(), Set.of()); }
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag(); tag.putString("Policy", policy.name());
        tag.put("Allowed", writeUuids(allowedPlayers)); tag.put("Denied", writeUuids(deniedPlayers)); return tag;
    }
    public static DoorAccessRule load(CompoundTag tag) {
        // An unrecognised policy name makes valueOf throw, so loading fails instead of falling
        // back to a default.
        return new DoorAccessRule(RealmAccessPolicy.valueOf(tag.getString("Policy")), readUuids(tag.getCompound("Allowed")), readUuids(tag.getCompound("Denied")));
    }
    private static CompoundTag writeUuids(Set<UUID> values) {
        // Sorting means an equal set always saves to the same keys "0", "1" and so on, and Size
        // records the count.
        CompoundTag tag = new CompoundTag(); int index = 0; for (UUID value : values.stream().sorted().toList()) tag.putUUID(Integer.toString(index++), value);
        tag.putInt("Size", index); return tag;
    }
    private static Set<UUID> readUuids(CompoundTag tag) {
        // Size is clamped to 0..4096 and missing indexes are skipped, so a damaged tag yields a
        // partial set instead of an error.
        Set<UUID> values = new HashSet<>(); int size = Math.max(0, Math.min(tag.getInt("Size"), 4096));
        for (int i = 0; i < size; i++) if (tag.hasUUID(Integer.toString(i))) values.add(tag.getUUID(Integer.toString(i))); return values;
    }
}
