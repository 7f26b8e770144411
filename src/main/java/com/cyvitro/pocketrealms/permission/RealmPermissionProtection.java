/*
 * Cancels block breaking, placing and right-click use inside a pocket realm's build bounds when
 * that realm's permissions refuse the player. Each Forge handler accepts only server-level events
 * and passes its action to allows. Placements by non-players pass untouched, as does anything
 * outside the pocket dimension or outside a realm's build bounds.
 */
package com.cyvitro.pocketrealms.permission;

import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "pocketrealms", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RealmPermissionProtection {
    private RealmPermissionProtection() { }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!allows(level, event.getPos(), event.getPlayer(), RealmAction.BREAK)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Player player)) return;
        if (!allows(level, event.getPos(), player, RealmAction.BUILD)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!allows(level, event.getPos(), event.getEntity(), RealmAction.USE_BLOCKS)) event.setCanceled(true);
    }

    private static boolean allows(ServerLevel level, BlockPos position, Player player, RealmAction action) {
        if (!level.dimension().equals(PocketRealmDimensions.POCKET_SPACE)) return true;
        // The realm is found by X and Z alone, and the next line adds the full bounds check,
        // including height.
        PocketRealmRecord realm = PocketRealmSavedData.get(level.getServer()).getRealmAt(position.getX(), position.getZ()).orElse(null);
        if (realm == null || !realm.buildBounds().contains(position.getX(), position.getY(), position.getZ())) return true;
        // The player's operator status at permission level 2 is passed in, and the remaining
        // arguments are fixed.
        return realm.permissions().allows(player.getUUID(), action, null, player.hasPermissions(2), false, false, false);
    }
}
