/*
 * Keeps one realm-draft service per server, which lets a player create and edit a draft for an
 * unbound door, then validate and submit it. open reuses or creates the player's draft for that
 * door and opens the creation menu on both sides. update, validate and submit first call
 * authorized, which checks that the player's open menu still points at that door and that the door
 * may still be claimed. Each of them then passes the call to the per-server RealmDraftStore.
 * Validation reads biome and structure keys from the server registries and the cell size from
 * saved data. tick must be called with game time so that stale drafts get purged.
 */
package com.cyvitro.pocketrealms.creation;

import com.cyvitro.pocketrealms.PocketRealmsMod;
import com.cyvitro.pocketrealms.config.PocketRealmsServerConfig;
import com.cyvitro.pocketrealms.door.RealmDoorState;
import com.cyvitro.pocketrealms.door.binding.RealmDoorBinding;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.menu.RealmCreationMenu;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.realm.generation.RealmGenerationService;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

public final class RealmDraftService {
    /**
     * A weak map lets a stopped server's service be dropped, as the service holds its server only
     * weakly; get is synchronized because WeakHashMap is not thread-safe.
     */
    private static final Map<MinecraftServer, RealmDraftService> INSTANCES =
            new WeakHashMap<>();
    /**
     * Sole biome in the defaults of a newly created draft.
     */
    private static final ResourceLocation DEFAULT_BIOME =
            ResourceLocation.fromNamespaceAndPath("minecraft", "plains");
    private final WeakReference<MinecraftServer> server;
    /**
     * Holds every draft for this server, keyed by player and door.
     */
    private final RealmDraftStore store;
    /**
     * The lifetime is read from config once, when the service is first built for a server, so a
     * later config change does not affect it; for example 600 seconds gives 12000 ticks.
     */
    private RealmDraftService(MinecraftServer server) {
        this.server = new WeakReference<>(server);
        // Seconds to ticks.
        this.store = new RealmDraftStore(
                PocketRealmsServerConfig.DRAFT_EXPIRATION_SECONDS.get() * 20L);
    }
    /**
     * Each server instance gets its own service and store, created on the first call.
     */
    public static synchronized RealmDraftService get(MinecraftServer server) {
        return INSTANCES.computeIfAbsent(server, RealmDraftService::new);
    }
    public boolean open(ServerPlayer player, BlockPos lowerPosition,
            RealmDoorBlockEntity door) {
        RealmDoorBinding binding = door.binding();
        // The door must be unbound in both its state and its binding; any other case refuses to
        // open the menu.
        if (binding.state() != RealmDoorState.UNBOUND || binding.isBound()) {
            return false;
        }
        // With no owner set, any player may open the menu; otherwise only the owner may.
        if (binding.ownerId() != null && !binding.ownerId().equals(player.getUUID())) {
            return false;
        }
        // An unexpired draft is reused so that reopening keeps earlier edits. An expired one is
        // dropped by get and replaced with defaults. A submitted draft is returned as it is,
        // because get never expires it.
        RealmDraft draft = store.get(player.getUUID(), binding.doorId(),
                        player.serverLevel().getGameTime())
                .orElseGet(() -> store.createOrReplace(player.getUUID(), binding.doorId(),
                        player.serverLevel().getGameTime(), RealmDraftConfiguration.defaults(DEFAULT_BIOME)));
        // Sorting by the string form gives the same order on every open, and that same list goes
        // both into the server menu and into the buffer.
        List<ResourceLocation> availableStructures = server.get().registryAccess()
                .registryOrThrow(Registries.STRUCTURE).keySet().stream()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
        // The provider builds the server-side menu. The buffer writer sends the client the same
        // position, door id, revision, configuration and structure list, in the order written
        // below.
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, ignored) ->
                        new RealmCreationMenu(containerId, inventory, lowerPosition,
                                draft.doorId(), draft.revision(), draft.configuration(),
                                availableStructures),
                Component.translatable("menu.pocketrealms.realm_creation")),
                buffer -> {
                    buffer.writeBlockPos(lowerPosition);
                    buffer.writeUUID(draft.doorId());
                    buffer.writeVarLong(draft.revision());
                    draft.configuration().encode(buffer);
                    RealmCreationMenu.writeAvailableStructures(buffer, availableStructures);
                });
        return true;
    }
    /**
     * Performs no authorization check and returns empty for a missing or expired draft.
     */
    public Optional<RealmDraft> getDraft(ServerPlayer player, UUID doorId) {
        return store.get(player.getUUID(), doorId, player.serverLevel().getGameTime());
    }
    /**
     * After authorization the store applies the optimistic revision check, so an edit based on an
     * old revision gets STALE_REVISION.
     */
    public RealmDraftOperationResult update(ServerPlayer player, UUID doorId,
            long revision, RealmDraftConfiguration configuration) {
        if (!authorized(player, doorId)) {
            return RealmDraftOperationResult.FORBIDDEN;
        }
        return store.update(player.getUUID(), doorId, revision,
                player.serverLevel().getGameTime(), configuration);
    }
    /**
     * Passes this service's private validate as the validator, so registry lookups and config
     * limits are read at call time.
     */
    public RealmDraftOperationResult validate(ServerPlayer player, UUID doorId,
            long revision) {
        if (!authorized(player, doorId)) {
            return RealmDraftOperationResult.FORBIDDEN;
        }
        return store.validate(player.getUUID(), doorId, revision,
                player.serverLevel().getGameTime(), this::validate);
    }
    /**
     * Submission runs in this order: authorize, revalidate, look up the door, check the realm
     * quota, begin generation, and only then mark the draft submitted in the store.
     */
    public RealmDraftOperationResult submit(ServerPlayer player, UUID doorId,
            long revision) {
        if (!authorized(player, doorId)) {
            return RealmDraftOperationResult.FORBIDDEN;
        }
        long gameTime = player.serverLevel().getGameTime();
        // Revalidating here checks the draft against the current registries and config, so a draft
        // that passed earlier but now breaks a limit gets INVALID. Any result other than ACCEPTED,
        // such as STALE_REVISION, is returned unchanged.
        RealmDraftOperationResult revalidation = store.validate(
                player.getUUID(), doorId, revision, gameTime, this::validate);
        if (revalidation != RealmDraftOperationResult.ACCEPTED) {
            return revalidation;
        }
        // The door block entity is taken from the menu's position, because generation needs the
        // door itself.
        RealmDraft draft = store.get(player.getUUID(), doorId, gameTime).orElse(null);
        if (draft == null || !(player.containerMenu instanceof RealmCreationMenu menu)
                || !(player.serverLevel().getBlockEntity(menu.lowerPosition())
                instanceof RealmDoorBlockEntity door)) {
            return RealmDraftOperationResult.FORBIDDEN;
        }
        // Counts the player's realms that are not DELETED; for example, with a limit of 3, three
        // live realms give INVALID.
        long owned = PocketRealmSavedData.get(server.get()).realms().stream()
                .filter(record -> record.ownerId().equals(player.getUUID())
                        && record.lifecycleState() != RealmLifecycleState.DELETED).count();
        if (owned >= PocketRealmsServerConfig.MAX_REALMS_PER_PLAYER.get()) {
            return RealmDraftOperationResult.INVALID;
        }
        // If begin throws, the failure is logged and the draft stays unsubmitted, so the player
        // can try again.
        try {
            RealmGenerationService.begin(player, draft, door);
        } catch (RuntimeException failure) {
            PocketRealmsMod.LOGGER.error("Could not create durable realm transaction",
                    failure);
            return RealmDraftOperationResult.INVALID;
        }
        // Marks the draft SUBMITTED, after which the store no longer expires or purges it.
        return store.submit(player.getUUID(), doorId, draft.revision(), gameTime);
    }
    public void tick(long gameTime) {
        store.purgeExpired(gameTime);
    }
    /**
     * Confirms that the player's open creation menu targets doorId and is still valid. The chunk
     * must be loaded before its block entity is read. The door's binding must then match doorId,
     * be unbound, and be unowned or owned by this player.
     */
    private boolean authorized(ServerPlayer player, UUID doorId) {
        if (!(player.containerMenu instanceof RealmCreationMenu menu)
                || !menu.doorId().equals(doorId) || !menu.stillValid(player)
                || !player.serverLevel().hasChunkAt(menu.lowerPosition())) {
            return false;
        }
        if (!(player.serverLevel().getBlockEntity(menu.lowerPosition())
                instanceof RealmDoorBlockEntity door)) {
            return false;
        }
        RealmDoorBinding binding = door.binding();
        return binding.doorId().equals(doorId) && binding.state() == RealmDoorState.UNBOUND
                && !binding.isBound() && (binding.ownerId() == null
                || binding.ownerId().equals(player.getUUID()));
    }
    /**
     * Adapts the static validator to this server by passing the cell size, the config limits and
     * registry key tests for biomes and structures.
     */
    private RealmValidationResult validate(RealmDraftConfiguration configuration) {
        var biomes = server.get().registryAccess().registryOrThrow(Registries.BIOME);
        var structures = server.get().registryAccess().registryOrThrow(Registries.STRUCTURE);
        return RealmDraftValidator.validate(configuration,
                PocketRealmSavedData.get(server.get()).cellSize(),
                PocketRealmsServerConfig.CELL_MARGIN.get(),
                PocketRealmsServerConfig.MAXIMUM_REALM_WIDTH.get(),
                PocketRealmsServerConfig.MAXIMUM_REALM_DEPTH.get(),
                biomes::containsKey, structures::containsKey);
    }
}
