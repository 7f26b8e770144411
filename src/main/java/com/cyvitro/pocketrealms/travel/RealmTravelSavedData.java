/*
 * Keeps a persistent last-in, first-out stack of travel contexts for each player, stored in the
 * overworld's saved data, so nested trips can be unwound newest first. push adds at the tail, and
 * peek and pop read from it. depth and contexts report on the stack without changing it. push and
 * a successful pop mark the data dirty so it gets written. Saving writes a schema version and the
 * players in UUID order, and loading rejects any other version.
 */
package com.cyvitro.pocketrealms.travel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class RealmTravelSavedData extends SavedData {
    private static final String DATA_NAME = "pocketrealms_travel";
    private static final int SCHEMA_VERSION = 1;

    /**
     * Holds only non-empty deques: pop removes a deque once it is emptied, load skips empty lists,
     * and push creates one on demand. The tail is the most recent context.
     */
    private final Map<UUID, Deque<TravelContext>> stacks = new HashMap<>();

    /**
     * Returns the single instance stored under DATA_NAME in the overworld's storage. It is built
     * empty when nothing is stored yet, or decoded through load.
     */
    public static RealmTravelSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RealmTravelSavedData::new, RealmTravelSavedData::load, null),
                DATA_NAME);
    }

    public synchronized int depth(UUID playerId) {
        Deque<TravelContext> stack = stacks.get(playerId);
        return stack == null ? 0 : stack.size();
    }

    public synchronized void push(UUID playerId, TravelContext context) {
        stacks.computeIfAbsent(playerId, ignored -> new ArrayDeque<>()).addLast(context);
        setDirty();
    }

    public synchronized Optional<TravelContext> peek(UUID playerId) {
        Deque<TravelContext> stack = stacks.get(playerId);
        return stack == null ? Optional.empty() : Optional.ofNullable(stack.peekLast());
    }

    public synchronized Optional<TravelContext> pop(UUID playerId) {
        Deque<TravelContext> stack = stacks.get(playerId);
        // Popping an absent or empty stack returns empty and leaves the data clean.
        if (stack == null || stack.isEmpty()) return Optional.empty();
        TravelContext context = stack.removeLast();
        if (stack.isEmpty()) stacks.remove(playerId);
        setDirty();
        return Optional.of(context);
    }

    public synchronized List<TravelContext> contexts(UUID playerId) {
        Deque<TravelContext> stack = stacks.get(playerId);
        // Returns an immutable snapshot ordered oldest first, so the last element matches what
        // peek returns.
        return stack == null ? List.of() : List.copyOf(stack);
    }

    public synchronized CompoundTag save(CompoundTag tag) {
        return save(tag, null);
    }

    /**
     * Players are sorted by UUID so the written order does not depend on HashMap iteration. Each
     * stack is written oldest first, so load's addLast rebuilds the same order.
     */
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("SchemaVersion", SCHEMA_VERSION);
        ListTag players = new ListTag();
        stacks.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            CompoundTag player = new CompoundTag();
            player.putUUID("PlayerId", entry.getKey());
            ListTag contexts = new ListTag();
            entry.getValue().forEach(context -> contexts.add(context.save()));
            player.put("Contexts", contexts);
            players.add(player);
        });
        tag.put("Players", players);
        return tag;
    }

    public static RealmTravelSavedData load(CompoundTag tag) {
        return load(tag, null);
    }

    public static RealmTravelSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        // CompoundTag.getInt yields 0 for a missing key, so a tag with no version at all is
        // rejected along with any other version.
        if (tag.getInt("SchemaVersion") != SCHEMA_VERSION)
            throw new IllegalArgumentException("Unsupported travel registry schema version");
        RealmTravelSavedData data = new RealmTravelSavedData();
        ListTag players = tag.getList("Players", Tag.TAG_COMPOUND);
        for (int playerIndex = 0; playerIndex < players.size(); playerIndex++) {
            CompoundTag entry = players.getCompound(playerIndex);
            // Entries without a player id are skipped, and a player whose context list is empty
            // gets no map entry, keeping the non-empty invariant.
            if (!entry.hasUUID("PlayerId")) continue;
            ListTag encoded = entry.getList("Contexts", Tag.TAG_COMPOUND);
            Deque<TravelContext> contexts = new ArrayDeque<>();
            for (int index = 0; index < encoded.size(); index++)
                contexts.addLast(TravelContext.load(encoded.getCompound(index)));
            if (!contexts.isEmpty()) data.stacks.put(entry.getUUID("PlayerId"), contexts);
        }
        return data;
    }
}
