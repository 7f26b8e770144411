/*
 * Once a second, sends a realm's time, sky and weather to every player standing inside that
 * realm's build bounds in the pocket dimension. For each such player, apply picks the level whose
 * clock and weather the realm follows. It works out the displayed time and whether the client
 * should advance it. It then sends a time packet, the mod's environment packet and rain and
 * thunder events. The static helpers hold the rules for weather and displayed time and do not
 * touch the server.
 */
package com.cyvitro.pocketrealms.realm.environment;

import com.cyvitro.pocketrealms.creation.RealmCreationMode;
import com.cyvitro.pocketrealms.creation.RealmCreationOptions;
import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;
import com.cyvitro.pocketrealms.creation.RealmWorldOptions;
import com.cyvitro.pocketrealms.creation.RealmWorldTypes;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.network.packet.ClientboundRealmEnvironmentPacket;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;

import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public final class RealmEnvironmentService {
    private RealmEnvironmentService() {}

    public static void tick(MinecraftServer server) {
        // Once per second, refresh time, sky and weather for players inside a realm's build bounds.
        if (server.getTickCount() % 20 != 0) return;

        ServerLevel pocket = server.getLevel(PocketRealmDimensions.POCKET_SPACE);
        // If the pocket dimension is not loaded, there are no players to update.
        if (pocket == null) return;
        PocketRealmSavedData realms = PocketRealmSavedData.get(server);
        for (ServerPlayer player : pocket.players()) {
            // Players in the pocket who are outside every realm, or outside the matched realm's
            // build bounds, receive nothing on this pass.
            PocketRealmRecord realm = realms.getRealmAt(
                    player.getBlockX(), player.getBlockZ()).orElse(null);
            if (realm == null || !realm.buildBounds().contains(
                    player.getBlockX(), player.getBlockY(), player.getBlockZ())) continue;
            // Realms follow the overworld's clock and weather unless apply swaps in a different
            // source level for basic realms.
            apply(player, server.overworld(), realm);
        }
    }

    private static void apply(ServerPlayer player, ServerLevel sourceLevel, PocketRealmRecord realm) {
        RealmDraftConfiguration configuration = realm.configuration();
        if (configuration.creationMode() == RealmCreationMode.BASIC) {
            // Basic realms take time and weather from the source level for their world type rather
            // than the overworld.
            sourceLevel = RealmWorldTypes.sourceLevel(
                    player.getServer(), configuration.worldDimensionType());
        }
        long displayedTime = displayedDayTime(
                configuration.timeMode(), sourceLevel.getDayTime(), sourceLevel.getGameTime(), realm.terrainSeed());
        // The client advances the clock only when the effective rules include DAYLIGHT_CYCLE and
        // the mode is not one of the four fixed times.
        boolean daylightCycle = RealmRulePolicy.effective(player.serverLevel(), configuration)
                .contains(RealmCreationOptions.GameplayRule.DAYLIGHT_CYCLE)
                && configuration.timeMode() != RealmCreationOptions.TimeMode.FIXED_DAY
                && configuration.timeMode() != RealmCreationOptions.TimeMode.FIXED_NOON
                && configuration.timeMode() != RealmCreationOptions.TimeMode.FIXED_SUNSET
                && configuration.timeMode() != RealmCreationOptions.TimeMode.FIXED_NIGHT;
        // A basic realm whose source dimension has a fixed time shows that time frozen, overriding
        // both values worked out above.
        if (configuration.creationMode() == RealmCreationMode.BASIC
                && sourceLevel.dimensionType().fixedTime().isPresent()) {
            displayedTime = sourceLevel.dimensionType().fixedTime().getAsLong();
            daylightCycle = false;
        }
        player.connection.send(new ClientboundSetTimePacket(
                sourceLevel.getGameTime(), displayedTime, daylightCycle));

        PocketRealmsNetwork.CHANNEL.send(
                new ClientboundRealmEnvironmentPacket(
                        configuration.skyMode(), configuration.worldDimensionType()),
                PacketDistributor.PLAYER.with(player));

        // For a basic realm, the source dimension must have skylight and no ceiling before weather
        // can appear.
        boolean weatherPermitted = weatherAllowed(
                configuration, sourceLevel.dimensionType().hasSkyLight()
                        && !sourceLevel.dimensionType().hasCeiling());
        // When it is not raining, the rain and thunder levels are sent as zero, so no thunder
        // level reaches the client even if the source level has one.
        boolean raining = weatherPermitted && sourceLevel.isRaining();
        player.connection.send(new ClientboundGameEventPacket(raining
                ? ClientboundGameEventPacket.START_RAINING
                : ClientboundGameEventPacket.STOP_RAINING, 0F));
        player.connection.send(new ClientboundGameEventPacket(
                ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, raining ? sourceLevel.getRainLevel(1F) : 0F));
        player.connection.send(new ClientboundGameEventPacket(
                ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, raining ? sourceLevel.getThunderLevel(1F) : 0F));
    }

    /**
     * For example, an advanced realm with weather turned on but a world type without weather stays
     * dry, and the source's sky never affects advanced realms.
     */
    static boolean weatherAllowed(
            RealmDraftConfiguration configuration, boolean sourceAllowsWeather
    ) {
        // The world type must support weather; basic realms then follow the source
        // dimension, advanced realms follow their own weather setting.
        return RealmWorldOptions.weather(configuration.worldDimensionType())
                && (configuration.creationMode() == RealmCreationMode.BASIC
                        ? sourceAllowsWeather
                        : configuration.weatherEnabled());
    }

    /**
     * The offset and independent modes add the seed reduced into 0 to 23999 with floorMod, so
     * negative seeds still work: seed -5 gives 23995, and a server day time of 1000 becomes 24995
     * under OFFSET_FROM_SERVER.
     */
    static long displayedDayTime(
            RealmCreationOptions.TimeMode mode, long serverDayTime,
            long serverGameTime, long realmSeed
    ) {
        return switch (mode) {
            case SHARED_WITH_SERVER -> serverDayTime;
            case OFFSET_FROM_SERVER -> serverDayTime + Math.floorMod(realmSeed, 24_000L);
            // INDEPENDENT_CYCLE starts from game time rather than day time, so changes to the
            // server's day time do not shift it.
            case INDEPENDENT_CYCLE -> serverGameTime + Math.floorMod(realmSeed, 24_000L);
            // The fixed modes return constant tick values within one 24000-tick day.
            case FIXED_DAY -> 1_000L;
            case FIXED_NOON -> 6_000L;
            case FIXED_SUNSET -> 12_000L;
            case FIXED_NIGHT -> 18_000L;
        };
    }
}
