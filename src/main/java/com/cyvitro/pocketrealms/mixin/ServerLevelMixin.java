/*
 * Sends a chunk's random ticks through RealmTickRules. The original BlockState and FluidState
 * randomTick calls are replaced, so whether each block or fluid ticks is left to RealmTickRules.
 * The speed it receives is the one ServerChunkCacheMixin picked for this chunk.
 */
package com.cyvitro.pocketrealms.mixin;

import com.cyvitro.pocketrealms.realm.environment.RealmTickRules;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * A chunk's block and fluid random ticks go through RealmTickRules, with the speed the chunk was
 * sampled at.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {
    /**
     * Mixin appends chunk and randomTickSpeed, tickChunk's own arguments, after the target call's
     * receiver and arguments. That is how the per-chunk speed reaches each block.
     */
    @Redirect(method = "tickChunk", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/state/BlockState;randomTick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/util/RandomSource;)V"))
    private void pocketrealms$tickBlock(BlockState state, ServerLevel level, BlockPos pos, RandomSource random,
            LevelChunk chunk, int randomTickSpeed) {
        RealmTickRules.tickBlock(state, level, pos, random, randomTickSpeed);
    }

    /**
     * FluidState.randomTick takes a Level rather than a ServerLevel, so this handler's level
     * parameter follows that target descriptor.
     */
    @Redirect(method = "tickChunk", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/material/FluidState;randomTick(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/util/RandomSource;)V"))
    private void pocketrealms$tickFluid(FluidState state, Level level, BlockPos pos, RandomSource random,
            LevelChunk chunk, int randomTickSpeed) {
        // Fluids follow the same route as blocks, with the chunk's sampled speed passed along.
        RealmTickRules.tickFluid(state, level, pos, random, randomTickSpeed);
    }
}
