/*
 * Records a death's keep-inventory outcome in a player's persistent data under two keys, and
 * capture and delegate each remove the other's key: either a stored keep-inventory value or a flag
 * saying another mod decides.
 */
package com.cyvitro.pocketrealms.realm.environment;

import net.minecraft.nbt.CompoundTag;

final class RealmDeathRuleSnapshot {
    private static final String KEEP_INVENTORY_KEY = "pocketrealms:death_keep_inventory";
    private static final String EXTERNAL_RULES_KEY = "pocketrealms:external_death_rules";

    static void capture(CompoundTag playerData, boolean keepInventory) {
        // Removing the delegation flag first stops an earlier delegate from hiding the value
        // captured now.
        playerData.remove(EXTERNAL_RULES_KEY);
        playerData.putBoolean(KEEP_INVENTORY_KEY, keepInventory);
    }

    static void delegate(CompoundTag playerData) {
        playerData.remove(KEEP_INVENTORY_KEY);
        playerData.putBoolean(EXTERNAL_RULES_KEY, true);
    }

    static boolean delegated(CompoundTag playerData) {
        return playerData.getBoolean(EXTERNAL_RULES_KEY);
    }

    /**
     * With no captured value the caller's game rule wins, so a delegated snapshot also resolves to
     * the fallback.
     */
    static boolean resolve(CompoundTag playerData, boolean gameRuleFallback) {
        return playerData.contains(KEEP_INVENTORY_KEY)
                ? playerData.getBoolean(KEEP_INVENTORY_KEY)
                : gameRuleFallback;
    }

    static boolean present(CompoundTag playerData) {
        return playerData.contains(KEEP_INVENTORY_KEY);
    }

    static void clear(CompoundTag playerData) {
        playerData.remove(KEEP_INVENTORY_KEY);
        playerData.remove(EXTERNAL_RULES_KEY);
    }

    private RealmDeathRuleSnapshot() {}
}
