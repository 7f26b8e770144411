/*
 * Stores the blueprint library in the server's saved data under the id pocketrealms_blueprints.
 * get loads it through load when stored data exists and otherwise creates an empty library. Saving
 * writes the library's own NBT into the provided compound.
 */
package com.cyvitro.pocketrealms.creation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class RealmBlueprintSavedData extends SavedData {
    private RealmBlueprintLibrary library = new RealmBlueprintLibrary();
    public RealmBlueprintLibrary library() { return library; }

    public static RealmBlueprintSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
            RealmBlueprintSavedData::load, RealmBlueprintSavedData::new, "pocketrealms_blueprints");
    }

    public static RealmBlueprintSavedData load(CompoundTag root) {
        RealmBlueprintSavedData data = new RealmBlueprintSavedData();
        data.library = RealmBlueprintLibrary.load(root);
        return data;
    }

    @Override public CompoundTag m_7176_(CompoundTag root) { return library.save(root); }
}
