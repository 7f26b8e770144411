/*
 * Client-only hooks on the mod event bus. They bind the three mod menu types to their screen
 * classes, attach the custom renderers to the miniature projector and realm door block entities,
 * and clear the client snapshot cache on every resource reload. Because of the Dist.CLIENT
 * restriction, the class is loaded only on the client.
 */
package com.cyvitro.pocketrealms.client;

import com.cyvitro.pocketrealms.ModConstants;
import com.cyvitro.pocketrealms.client.door.RealmDoorPortalRenderer;
import com.cyvitro.pocketrealms.client.snapshot.ClientSnapshotCache;
import com.cyvitro.pocketrealms.client.snapshot.MiniatureProjectorRenderer;
import com.cyvitro.pocketrealms.menu.ProjectorConfigurationMenu;
import com.cyvitro.pocketrealms.menu.RealmCreationMenu;
import com.cyvitro.pocketrealms.menu.RealmDoorReconnectMenu;
import com.cyvitro.pocketrealms.registry.ModBlockEntities;
import com.cyvitro.pocketrealms.registry.ModMenus;
import com.cyvitro.pocketrealms.screen.ProjectorConfigurationScreen;
import com.cyvitro.pocketrealms.screen.RealmCreationScreen;
import com.cyvitro.pocketrealms.screen.RealmDoorReconnectScreen;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = ModConstants.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PocketRealmsClient {
    private PocketRealmsClient() {
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // The screen registrations are queued with enqueueWork so they run on the main thread, not
        // the parallel setup phase.
        event.enqueueWork(() -> {
            // Each factory casts the generic menu to its concrete class. The cast succeeds only
            // while the menu type registered under that holder builds that class.
            MenuScreens.register(ModMenus.REALM_CREATION.get(), (menu, inventory, title) ->
                    new RealmCreationScreen((RealmCreationMenu) menu, inventory, title));
            MenuScreens.register(ModMenus.PROJECTOR_CONFIGURATION.get(), (menu, inventory, title) ->
                    new ProjectorConfigurationScreen((ProjectorConfigurationMenu) menu, inventory, title));
            MenuScreens.register(ModMenus.REALM_DOOR_RECONNECT.get(), (menu, inventory, title) ->
                    new RealmDoorReconnectScreen((RealmDoorReconnectMenu) menu, inventory, title));
        });
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Both renderer constructors take the provider context, so a constructor reference serves
        // as the factory.
        event.registerBlockEntityRenderer(ModBlockEntities.MINIATURE_PROJECTOR.get(), MiniatureProjectorRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.REALM_DOOR.get(), RealmDoorPortalRenderer::new);
    }

    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast selects the single-method reload interface so a lambda fits. Each reload then
        // empties the snapshot cache, so no cached entry outlives a resource reload.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> ClientSnapshotCache.clear());
    }
}
