/*
 * Gives each server player the field guide once and records that in the PlayerPersisted compound
 * of the player's persistent data. Login and a periodic tick both call deliver. clonePlayer copies
 * the record onto the replacement player entity so it survives a respawn.
 */
package com.cyvitro.pocketrealms.guide;

import com.cyvitro.pocketrealms.registry.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "pocketrealms")
public final class RealmGuideDelivery {
    private RealmGuideDelivery() {}
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) deliver(player); }
    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData().getCompound("PlayerPersisted");
        if (!RealmGuideReceipt.received(old)) return;
        CompoundTag persisted = event.getEntity().getPersistentData().getCompound("PlayerPersisted");
        RealmGuideReceipt.copy(old, persisted);
        event.getEntity().getPersistentData().put("PlayerPersisted", persisted);
    }
    // Retries every 100 ticks so a full inventory does not lose the guide for good.
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.tickCount % 100 == 0) deliver(player);
    }
    static boolean deliver(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        // getCompound returns a detached empty tag when the key is absent, which is why the
        // compound is put back on the next line. The supplier counts a guide already in the
        // inventory as delivered. Otherwise, because && binds tighter than ||, it adds a guide
        // only when a free slot exists.
        if (!RealmGuideReceipt.deliver(persisted, () -> player.getInventory().contains(new ItemStack(ModItems.REALM_GUIDE.get())) || player.getInventory().getFreeSlot() >= 0 && player.getInventory().add(new ItemStack(ModItems.REALM_GUIDE.get())))) return false;
        player.getPersistentData().put("PlayerPersisted", persisted);
        player.inventoryMenu.broadcastChanges();
        return true;
    }
}
