/*
 * Decides keep-inventory on death for players inside a realm's build space, using the realm's
 * effective gameplay rules instead of the world gamerule. keepInventory makes the decision once
 * per death and saves it in the player's persistent data, so repeat queries for that death give
 * the same answer, and respawn and a living login wipe it. When a configured death-management mod
 * is loaded, the world rule is returned and the snapshot records the handoff.
 */
package com.cyvitro.pocketrealms.realm.environment;

import com.cyvitro.pocketrealms.PocketRealmsMod;
import com.cyvitro.pocketrealms.config.PocketRealmsServerConfig;
import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "pocketrealms")
public final class RealmDeathRules {
    @SubscribeEvent
    public static void serverStarted(ServerStartedEvent event) {
        // Used only for the log message; keepInventory checks the mod list again on each first
        // read.
        List<? extends String> available = PocketRealmsServerConfig.DEATH_RULE_OVERRIDE_MODS.get().stream()
                .filter(ModList.get()::isLoaded).toList();
        if (!available.isEmpty()) {
            PocketRealmsMod.LOGGER.info(
                    "Pocket Realms keep-inventory overrides defer to installed death-management mods: {}. "
                            + "World gamerules are unchanged.", available);
        }
    }

    /**
     * readIndex 0 makes the decision and stores it. Any other value reuses what was stored, so
     * later calls agree with the first even if the player has moved. With nothing stored, they
     * recompute without storing.
     */
    public static boolean keepInventory(boolean worldRule, Player player, int readIndex) {
        // Client-side players get the world rule unchanged, and nothing is stored for them.
        if (!(player.level() instanceof ServerLevel level)) return worldRule;
        CompoundTag data = player.getPersistentData();
        // The delegation flag is checked before any stored value because delegate removes that
        // value, so later reads keep returning the world rule.
        if (readIndex != 0 && RealmDeathRuleSnapshot.delegated(data)) return worldRule;
        if (readIndex != 0 && RealmDeathRuleSnapshot.present(data)) {
            return RealmDeathRuleSnapshot.resolve(data, worldRule);
        }
        // A first read wipes any snapshot left from an earlier death before deciding again.
        if (readIndex == 0) RealmDeathRuleSnapshot.clear(data);
        if (RealmDeathCompatibility.defers(
                PocketRealmsServerConfig.DEATH_RULE_OVERRIDE_MODS.get(), ModList.get()::isLoaded)) {
            if (readIndex == 0) RealmDeathRuleSnapshot.delegate(data);
            return worldRule;
        }
        if (!level.dimension().equals(PocketRealmDimensions.POCKET_SPACE)) return worldRule;
        BlockPos position = player.blockPosition();
        // The realm is found by column first, and then the full position must be inside its build
        // bounds; a player in the realm's column but outside the bounds on y falls back to the
        // world rule.
        PocketRealmRecord realm = PocketRealmSavedData.get(level.getServer())
                .getRealmAt(position.getX(), position.getZ()).orElse(null);
        if (realm == null || !realm.buildBounds().contains(
                position.getX(), position.getY(), position.getZ())) return worldRule;
        boolean keepInventory = RealmRulePolicy.effective(level, realm.configuration())
                .contains(RealmCreationOptions.GameplayRule.KEEP_INVENTORY);
        // For example, a first read inside a realm with KEEP_INVENTORY stores true, and a later
        // read with index 1 returns that true even after the player has left the realm.
        if (readIndex == 0) RealmDeathRuleSnapshot.capture(data, keepInventory);
        return keepInventory;
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // After a respawn the death is over, so both snapshot keys are removed.
        RealmDeathRuleSnapshot.clear(event.getEntity().getPersistentData());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // A living player has no pending death, so stale snapshots are dropped.
        if (event.getEntity().isAlive()) {
            RealmDeathRuleSnapshot.clear(event.getEntity().getPersistentData());
        }
    }

    private RealmDeathRules() {}
}
