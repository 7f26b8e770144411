/*
 * Tints and shortens the fog while the client is in the pocket-space dimension, according to the
 * sky and world type of the current realm. `set` stores both choices in static fields that the two
 * viewport handlers read each time they fire. `active()` gates both handlers, so other dimensions
 * keep their normal fog. Logging out puts both fields back to OVERWORLD, so a later session starts
 * from the defaults.
 */
package com.cyvitro.pocketrealms.client.environment;

import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "pocketrealms", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientRealmEnvironment {
    private static RealmCreationOptions.SkyMode skyMode = RealmCreationOptions.SkyMode.OVERWORLD;

    private static RealmCreationOptions.WorldDimensionType worldType =
            RealmCreationOptions.WorldDimensionType.OVERWORLD;

    private ClientRealmEnvironment() {
    }

    public static void set(RealmCreationOptions.SkyMode selectedSky,
            RealmCreationOptions.WorldDimensionType selectedWorld) {
        skyMode = selectedSky;
        worldType = selectedWorld;
    }

    @SubscribeEvent
    public static void fogColor(ViewportEvent.ComputeFogColor event) {
        // An OVERWORLD sky keeps the host's fog colour, so the OVERWORLD case in `color` is never
        // reached from here.
        if (!active() || skyMode == RealmCreationOptions.SkyMode.OVERWORLD) {
            return;
        }

        float[] color = color(skyMode, worldType);
        event.setRed(color[0]);
        event.setGreen(color[1]);
        event.setBlue(color[2]);
    }

    @SubscribeEvent
    public static void renderFog(ViewportEvent.RenderFog event) {
        if (!active()) {
            return;
        }

        // The default branch covers OVERWORLD, CUSTOM_COLOR and CUSTOM_RESOURCE, and it keeps the
        // current far plane.
        float distance = switch (skyMode) {
            case VOID -> 96.0F;
            case STARFIELD, END_STYLE -> 256.0F;
            case NETHER_STYLE -> 72.0F;
            case ENCLOSED_CAVERN -> 48.0F;
            default -> event.getFarPlaneDistance();
        };

        // Taking the minimum means fog can only move closer. A far plane of 192 stays 192 under
        // STARFIELD (256) but drops to 96 under VOID.
        event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), distance));
        // The host applies a changed fog only from a cancelled event.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        skyMode = RealmCreationOptions.SkyMode.OVERWORLD;
        worldType = RealmCreationOptions.WorldDimensionType.OVERWORLD;
    }

    /**
     * Returns a new RGB array with values from 0 to 1 on each call. Only ENCLOSED_CAVERN looks at
     * the world type. The switch expression has no default, so it will not compile until every
     * SkyMode value has a case.
     */
    static float[] color(RealmCreationOptions.SkyMode sky,
            RealmCreationOptions.WorldDimensionType world) {
        return switch (sky) {
            case VOID -> new float[] {0.010F, 0.010F, 0.018F};
            case STARFIELD -> new float[] {0.015F, 0.020F, 0.065F};
            case END_STYLE -> new float[] {0.095F, 0.045F, 0.160F};
            case NETHER_STYLE -> new float[] {0.280F, 0.035F, 0.018F};
            case ENCLOSED_CAVERN -> world == RealmCreationOptions.WorldDimensionType.NETHER
                    ? new float[] {0.120F, 0.025F, 0.015F}
                    : new float[] {0.025F, 0.028F, 0.035F};
            case CUSTOM_COLOR -> new float[] {0.180F, 0.070F, 0.280F};
            case CUSTOM_RESOURCE -> new float[] {0.045F, 0.080F, 0.120F};
            case OVERWORLD -> new float[] {0.75F, 0.82F, 1.00F};
        };
    }

    private static boolean active() {
        Minecraft minecraft = Minecraft.getInstance();
        // The level is null before a world is joined. In that case both handlers return early.
        return minecraft.level != null
                && minecraft.level.dimension().equals(PocketRealmDimensions.POCKET_SPACE);
    }
}
