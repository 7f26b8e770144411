/*
 * Puts fire ticks under realm rules. The game-rule read inside FireBlock.tick is swapped for a
 * call to RealmTickRules.fireTick, and the fire branch follows whatever boolean comes back.
 */
package com.cyvitro.pocketrealms.mixin;

import com.cyvitro.pocketrealms.realm.environment.RealmTickRules;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Fire's doFireTick read gives RealmTickRules.fireTick's answer.
 */
@Mixin(FireBlock.class)
public abstract class FireBlockMixin {
    /**
     * Mixin appends tick's own arguments (state, level, pos, random) after the redirected call's
     * receiver and key. This is how the handler knows which level and position the fire is in.
     */
    @Redirect(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/GameRules;getBoolean(Lnet/minecraft/world/level/GameRules$Key;)Z"))
    private boolean pocketrealms$doFireTick(GameRules rules, GameRules.Key<GameRules.BooleanValue> rule,
            BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The rule is still read through the original call, so the world's own doFireTick value is
        // what RealmTickRules.fireTick starts from.
        return RealmTickRules.fireTick(rules.getBoolean(rule), level, pos);
    }
}
