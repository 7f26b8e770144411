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
        playerData.m_128473_(EXTERNAL);
        playerData.m_128379_(KEY, keepInventory);
    }

    static void delegate(CompoundTag playerData) {
        playerData.m_128473_(KEY);
        playerData.m_128379_(EXTERNAL, true);
    }

    static boolean delegated(CompoundTag playerData) {
        return playerData.m_128471_(EXTERNAL);
    }

    /**
     * If nothing was captured, the game rule is used.
     */
    static boolean resolve(CompoundTag playerData, boolean gameRuleFallback) {
        return playerData.m_128441_(KEY)
                ? playerData.m_128471_(KEY)
                : gameRuleFallback;
    }

    static boolean present(CompoundTag playerData) {
        return playerData.m_128441_(KEY);
    }

    static void clear(CompoundTag playerData) {
        playerData.m_128473_(KEY);
        playerData.m_128473_(EXTERNAL);
    }

    private RealmDeathRuleSnapshot() {}
}
