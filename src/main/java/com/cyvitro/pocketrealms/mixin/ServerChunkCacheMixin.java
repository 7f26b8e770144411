/*
 * Works together with ServerLevelMixin. The speed chosen here becomes tickChunk's second argument,
 * and that mixin reads it back for each block and fluid random tick inside the chunk.
 */
package com.cyvitro.pocketrealms.mixin;

import com.cyvitro.pocketrealms.realm.environment.RealmTickRules;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Each chunk is sampled at the random-tick speed that RealmTickRules.chunkRate gives for it.
 */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheMixin {
    @Redirect(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;tickChunk(Lnet/minecraft/world/level/chunk/LevelChunk;I)V"))
    private void pocketrealms$tickChunk(ServerLevel level, LevelChunk chunk, int randomTickSpeed) {
        // The speed the caller would have used is passed in as the starting value, so chunkRate
        // can keep or change it per chunk.
        level.tickChunk(chunk, RealmTickRules.chunkRate(level, chunk, randomTickSpeed));
    }
}
