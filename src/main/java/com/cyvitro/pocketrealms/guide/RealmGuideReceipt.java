/*
 * Stores the one-time guide flag under a namespaced boolean key in the given compound; a missing
 * key reads as false.
 */
package com.cyvitro.pocketrealms.guide;

import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;

public final class RealmGuideReceipt {
    private static final String KEY = "pocketrealms:guide_received";
    private RealmGuideReceipt() {}
    public static boolean received(CompoundTag data) { return data.getBoolean(KEY); }
    public static boolean deliver(CompoundTag data, BooleanSupplier inventoryDelivery) {
        // This short-circuits, so a flag that is already set skips the inventory attempt entirely.
        if (received(data) || !inventoryDelivery.getAsBoolean()) return false;
        data.putBoolean(KEY, true); return true;
    }
    public static void copy(CompoundTag old, CompoundTag replacement) { if (received(old)) replacement.putBoolean(KEY, true); }
}
