package com.cyvitro.pocketrealms.realm.environment;

import net.minecraft.nbt.CompoundTag;

/**
 * Holds per-player death state in persistent data: either a captured keep-inventory value or a
 * flag that another mod owns the decision. capture and delegate each remove the other, so at most
 * one is set.
 */
final class RealmDeathRuleSnapshot {
    private static final String KEY = "pocketrealms:death_keep_inventory";
    private static final String EXTERNAL = "pocketrealms:external_death_rules";

    static void capture(CompoundTag playerData, boolean keepInventory) {
        playerData.remove(EXTERNAL);
        playerData.putBoolean(KEY, keepInventory);
    }

    static void delegate(CompoundTag playerData) {
        playerData.remove(KEY);
        playerData.putBoolean(EXTERNAL, true);
    }

    static boolean delegated(CompoundTag playerData) {
        return playerData.getBoolean(EXTERNAL);
    }

    /**
     * If nothing was captured, the game rule is used.
     */
    static boolean resolve(CompoundTag playerData, boolean gameRuleFallback) {
        return playerData.contains(KEY)
                ? playerData.getBoolean(KEY)
                : gameRuleFallback;
    }

    static boolean present(CompoundTag playerData) {
        return playerData.contains(KEY);
    }

    static void clear(CompoundTag playerData) {
        playerData.remove(KEY);
        playerData.remove(EXTERNAL);
    }

    private RealmDeathRuleSnapshot() {}
}
