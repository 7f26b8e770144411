/*
 * Empties both client snapshot caches when the local player logs out, so scenes and meshes from
 * one server never carry over to the next session.
 */
package com.cyvitro.pocketrealms.client.snapshot;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "pocketrealms", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class ClientSnapshotLifecycle {
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientSnapshotCache.clear();
        ClientMiniatureSceneCache.clear();
    }

    private ClientSnapshotLifecycle() {}
}
