package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.realm.allocation.RealmBounds;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/** Test fixture that generates a chunk from a copy of the job with native terrain turned off. */
final class RealmLegacyTerrainFixture {
    static void generate(ServerLevel level, RealmCreationTransaction job, RealmBounds bounds, int chunkX, int chunkZ) {
        // The flag is changed on the saved tag and the generator gets the loaded copy, so job
        // itself is not modified here.
        CompoundTag legacy = job.save();
        legacy.putBoolean("NativeTerrain", false);
        RealmTerrainGenerator.generateChunk(level, RealmCreationTransaction.load(legacy), bounds, chunkX, chunkZ);
    }
}
