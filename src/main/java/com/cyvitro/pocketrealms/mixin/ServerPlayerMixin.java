package com.cyvitro.pocketrealms.mixin;

import com.cyvitro.pocketrealms.realm.environment.RealmDeathRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The respawn's keepInventory read, the third of a death (2), gives the answer stored for the dead
 * player by RealmDeathRules.keepInventory.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {
    @Redirect(method = "restoreFrom", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/GameRules;getBoolean(Lnet/minecraft/world/level/GameRules$Key;)Z"))
    private boolean pocketrealms$keepInventory(GameRules rules, GameRules.Key<GameRules.BooleanValue> rule,
            ServerPlayer original, boolean keepEverything) {
        return RealmDeathRules.keepInventory(rules.getBoolean(rule), original, 2);
    }
}
