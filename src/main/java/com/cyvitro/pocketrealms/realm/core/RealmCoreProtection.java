/*
 * Cancels every block break event aimed at a realm core, so the block cannot be broken through the
 * path that fires that event. The wrench handling in RealmCoreBlock is what deals with packing a
 * core instead.
 */
package com.cyvitro.pocketrealms.realm.core;

import com.cyvitro.pocketrealms.registry.ModBlocks;

import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "pocketrealms", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RealmCoreProtection {
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getState().is(ModBlocks.REALM_CORE.get())) {
            event.setCanceled(true);
        }
    }

    private RealmCoreProtection() {
    }
}
