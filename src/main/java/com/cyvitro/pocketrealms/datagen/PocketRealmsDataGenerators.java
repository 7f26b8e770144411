/*
 * Subscribes to the mod event bus for the data-gathering event and only logs, at debug level,
 * whether client and server outputs are requested. No data providers are added here.
 */
package com.cyvitro.pocketrealms.datagen;

import com.cyvitro.pocketrealms.PocketRealmsMod;

import net.minecraftforge.data.event.GatherDataEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "pocketrealms", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PocketRealmsDataGenerators {
    private PocketRealmsDataGenerators() {
    }

    @SubscribeEvent
    public static void gatherData(GatherDataEvent event) {
        PocketRealmsMod.LOGGER.debug(
                "Preparing Pocket Realms data generation (client={}, server={})",
                event.includeClient(),
                event.includeServer()
        );
    }
}
