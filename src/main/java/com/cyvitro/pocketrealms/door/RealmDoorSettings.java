/*
 * Three per-door boolean settings, saved to and loaded from NBT under fixed keys.
 */
package com.cyvitro.pocketrealms.door;

import net.minecraft.nbt.CompoundTag;

public record RealmDoorSettings(boolean entitiesAllowed, boolean redstoneEnabled, boolean oneWay) {
    public static final RealmDoorSettings DEFAULT = new RealmDoorSettings(true, true, false);

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("EntitiesAllowed", entitiesAllowed);
        tag.putBoolean("RedstoneEnabled", redstoneEnabled);
        tag.putBoolean("OneWay", oneWay);
        return tag;
    }

    /**
     * Missing keys read as false, so an empty tag loads with all settings off rather than as
     * DEFAULT, which has entities and redstone on.
     */
    public static RealmDoorSettings load(CompoundTag tag) {
        return new RealmDoorSettings(
                tag.getBoolean("EntitiesAllowed"),
                tag.getBoolean("RedstoneEnabled"),
                tag.getBoolean("OneWay")
        );
    }
}
