/*
 * Keeps each owner's named draft configurations in memory, at most LIMIT per owner, and converts
 * the whole collection to and from an NBT compound. Every lookup, save and delete passes the name
 * through name(). load replays each stored entry through save, so loaded data obeys the same name,
 * duplicate and limit rules.
 */
package com.cyvitro.pocketrealms.creation;

import com.cyvitro.pocketrealms.realm.generation.RealmConfigurationCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Named realm blueprints saved per owner and persisted as NBT.
 */
public final class RealmBlueprintLibrary {
    public static final int LIMIT = 16;
    public static final int NAME_LENGTH = 32;
    /**
     * Per-owner maps are TreeMaps created on the first save and removed once emptied, so an owner
     * key exists only while that owner has blueprints.
     */
    private final Map<UUID, Map<String, RealmDraftConfiguration>> owners = new HashMap<>();

    public static String name(String requested) {
        // Accepts 1 to 32 characters that start with a letter or digit, followed by letters,
        // digits, spaces, _ or -. "Base 2" passes, while " base", null and a 33-character name all
        // throw.
        if (requested == null || !requested.matches("[A-Za-z0-9][A-Za-z0-9 _-]{0,31}")) {
            throw new IllegalArgumentException("Use 1–" + NAME_LENGTH
                + " letters, numbers, spaces, _ or -; start with a letter or number.");
        }
        return requested;
    }

    public List<String> names(UUID owner) {
        return owners.getOrDefault(owner, Map.of()).keySet().stream().sorted().toList();
    }

    public Optional<RealmDraftConfiguration> get(UUID owner, String name) {
        // An invalid name throws instead of returning empty, while an unknown owner or unknown
        // name returns empty.
        return Optional.ofNullable(owners.getOrDefault(owner, Map.of()).get(name(name)));
    }

    public void save(UUID owner, String name, RealmDraftConfiguration configuration) {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(configuration);
        name = name(name);
        // Reads with getOrDefault so that a rejected save does not leave an empty map behind for
        // the owner.
        Map<String, RealmDraftConfiguration> target = owners.getOrDefault(owner, Map.of());
        if (target.containsKey(name)) {
            throw new IllegalArgumentException("That name already exists. Choose another or delete it first.");
        }
        // The check runs before insertion, so an owner holds at most LIMIT entries and the 17th
        // save throws.
        if (target.size() >= LIMIT) {
            throw new IllegalArgumentException("Blueprint limit reached (" + LIMIT + "). Delete one first.");
        }
        owners.computeIfAbsent(owner, ignored -> new TreeMap<>()).put(name, configuration);
    }

    public boolean delete(UUID owner, String name) {
        Map<String, RealmDraftConfiguration> target = owners.get(owner);
        if (target == null || target.remove(name(name)) == null) return false;
        if (target.isEmpty()) owners.remove(owner);
        return true;
    }

    public CompoundTag save(CompoundTag root) {
        root.m_128405_("SchemaVersion", 1);
        ListTag all = new ListTag();
        // Owners and names are both sorted, so the same contents always write the list in the same
        // order.
        owners.keySet().stream().sorted().forEach(owner -> names(owner).forEach(name -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Owner", owner);
            entry.m_128359_("Name", name);
            entry.m_128365_("Configuration", RealmConfigurationCodec.save(owners.get(owner).get(name)));
            all.add(entry);
        }));
        root.m_128365_("Blueprints", all);
        return root;
    }

    public static RealmBlueprintLibrary load(CompoundTag root) {
        if (root.m_128451_("SchemaVersion") != 1) {
            throw new IllegalArgumentException("Unsupported realm blueprint schema");
        }
        RealmBlueprintLibrary library = new RealmBlueprintLibrary();
        // 10 is the compound tag type id
        ListTag all = root.m_128437_("Blueprints", 10);
        for (int i = 0; i < all.size(); i++) {
            CompoundTag entry = all.m_128728_(i);
            // A duplicate, over-limit or invalid name in stored data throws here and aborts the
            // whole load.
            library.save(entry.m_128342_("Owner"), entry.m_128461_("Name"), RealmConfigurationCodec.load(entry.m_128469_("Configuration")));
        }
        return library;
    }
}
