/*
 * Connects the mod to Forge. The constructor registers the deferred registries, a server config
 * file and three listeners; network channels are registered later, during common setup. The END
 * phase of each server tick runs the generation, travel, boundary, snapshot and environment
 * services in that fixed order, and runs the draft service once every 20 ticks. On server start
 * the pocket dimension must exist; the saved-data stores are then loaded, interrupted generation
 * jobs are resumed through recover, and the store sizes are logged.
 */
package com.cyvitro.pocketrealms;

import com.cyvitro.pocketrealms.config.PocketRealmsServerConfig;
import com.cyvitro.pocketrealms.creation.RealmDraftService;
import com.cyvitro.pocketrealms.door.binding.RealmDoorSavedData;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.boundary.RealmBoundaryService;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.realm.environment.RealmEnvironmentService;
import com.cyvitro.pocketrealms.realm.generation.RealmGenerationSavedData;
import com.cyvitro.pocketrealms.realm.generation.RealmGenerationService;
import com.cyvitro.pocketrealms.registry.ModRegistries;
import com.cyvitro.pocketrealms.snapshot.SnapshotSavedData;
import com.cyvitro.pocketrealms.snapshot.SnapshotService;
import com.cyvitro.pocketrealms.transfer.RealmTransferSavedData;
import com.cyvitro.pocketrealms.travel.RealmTravelSavedData;
import com.cyvitro.pocketrealms.travel.RealmTravelService;
import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Forge mod entry point.
 *
 * <p>The constructor registers all deferred registry objects, the server
 * config and the lifecycle and tick listeners.</p>
 */
@Mod(ModConstants.MOD_ID)
public final class PocketRealmsMod {
    /** Mod logger shared by all Pocket Realms subsystems. */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Initializes Pocket Realms registration holders and common lifecycle hooks.
     */
    public PocketRealmsMod(FMLJavaModLoadingContext context) {
        final IEventBus modEventBus = context.getModEventBus();
        ModRegistries.register(modEventBus);
        modEventBus.addListener(this::commonSetup);
        // A SERVER-type config is loaded with each world rather than at game launch, and it is
        // written under the file name given here.
        context.registerConfig(ModConfig.Type.SERVER, PocketRealmsServerConfig.SPEC, "pocketrealms-server.toml");
        // Registries and setup travel on the mod bus, but server start and server ticks arrive on
        // the global Forge bus, so these two listeners are attached there.
        MinecraftForge.EVENT_BUS.addListener(this::serverStarted);
        MinecraftForge.EVENT_BUS.addListener(this::serverTick);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork delays channel registration until the main thread runs the queued work,
        // instead of the parallel setup phase.
        event.enqueueWork(PocketRealmsNetwork::register);
    }

    private void serverTick(TickEvent.ServerTickEvent event) {
        // Server tick events fire once for START and once for END, so this check runs each service
        // once per tick, after the world has ticked.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        RealmGenerationService.tick(event.getServer());
        RealmTravelService.tick(event.getServer());
        RealmBoundaryService.tick(event.getServer());
        SnapshotService.tick(event.getServer());
        RealmEnvironmentService.tick(event.getServer());
        // At 20 ticks per second this fires about once a second, at tick counts 0, 20, 40 and so
        // on. The draft service receives overworld game time, not this tick counter.
        if (event.getServer().getTickCount() % 20 == 0) {
            RealmDraftService.get(event.getServer()).tick(event.getServer().overworld().getGameTime());
        }
    }

    private void serverStarted(ServerStartedEvent event) {
        ServerLevel pocketLevel = event.getServer().getLevel(PocketRealmDimensions.POCKET_SPACE);
        // Startup stops here, naming the dimension id, before any saved-data store is loaded or
        // any job is resumed.
        if (pocketLevel == null) {
            throw new IllegalStateException("Required pocket dimension is unavailable: "
                    + PocketRealmDimensions.POCKET_SPACE_ID);
        }

        // Load every saved-data store up front, then resume interrupted generation jobs.
        PocketRealmSavedData metadata = PocketRealmSavedData.get(event.getServer());
        RealmDoorSavedData doors = RealmDoorSavedData.get(event.getServer());
        RealmGenerationSavedData generation = RealmGenerationSavedData.get(event.getServer());
        RealmTravelSavedData.get(event.getServer());
        SnapshotSavedData snapshots = SnapshotSavedData.get(event.getServer());
        RealmTransferSavedData transfers = RealmTransferSavedData.get(event.getServer());
        // Recovery is placed after all the store loads above, so those stores are already loaded
        // when interrupted jobs resume.
        RealmGenerationService.recover(event.getServer());
        // Transfers are reported through channelCount, while the other stores report the sizes of
        // their collections.
        LOGGER.info("{} server systems initialized; pocket space loaded with {} realms, {} doors, and {} creation transactions; {} miniature displays and {} transfer links registered",
                ModConstants.MOD_NAME, metadata.realms().size(), doors.doors().size(), generation.transactions().size(),
                snapshots.displays().size(), transfers.channelCount());
    }
}
