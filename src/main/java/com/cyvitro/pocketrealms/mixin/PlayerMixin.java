/*
 * Lets realm rules decide what a dying player keeps. Each keepInventory read is swapped for a call
 * to RealmDeathRules.keepInventory that carries the vanilla value, the player and a number. The
 * number lets that call tell the reads of one death apart, and ServerPlayerMixin supplies the
 * third.
 */
package com.cyvitro.pocketrealms.mixin;

import com.cyvitro.pocketrealms.realm.environment.RealmDeathRules;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The keepInventory reads of a death give RealmDeathRules.keepInventory's answer: the inventory
 * drop first (0), then the experience drop (1).
 */
@Mixin(Player.class)
public abstract class PlayerMixin {
    @Redirect(method = "dropEquipment", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/GameRules;getBoolean(Lnet/minecraft/world/level/GameRules$Key;)Z"))
    private boolean pocketrealms$keepInventory(GameRules rules, GameRules.Key<GameRules.BooleanValue> rule) {
        // The cast through Object is needed because the mixin class is not a Player at compile
        // time. At run time, this is the player being ticked.
        return RealmDeathRules.keepInventory(rules.getBoolean(rule), (Player) (Object) this, 0);
    }

    @Redirect(method = "getBaseExperienceReward", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/GameRules;getBoolean(Lnet/minecraft/world/level/GameRules$Key;)Z"))
    private boolean pocketrealms$keepExperience(GameRules rules, GameRules.Key<GameRules.BooleanValue> rule) {
        // The index is 1 here, not 0, because the same RealmDeathRules call serves both reads.
        return RealmDeathRules.keepInventory(rules.getBoolean(rule), (Player) (Object) this, 1);
    }
}
