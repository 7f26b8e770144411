/*
 * Drives realm creation as a persisted, staged transaction. begin records a new transaction in
 * RealmGenerationSavedData, moves an unbound exterior door to VALIDATING and sends the owner a
 * progress packet. tick then shares a per-tick chunk and time budget across active transactions
 * and calls process, which handles one stage per call; BASE_TERRAIN is the exception and may
 * generate several chunks. Any RuntimeException in a job marks the transaction failed, the realm
 * FAILED and the exterior door ERROR. recover re-adds door ids to each realm and reconciles
 * COMPLETE or FAILED transactions with the realm's lifecycle state.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.PocketRealmsMod;
import com.cyvitro.pocketrealms.config.PocketRealmsServerConfig;
import com.cyvitro.pocketrealms.creation.RealmDraft;
import com.cyvitro.pocketrealms.door.RealmDoorRegistryState;
import com.cyvitro.pocketrealms.door.RealmDoorRole;
import com.cyvitro.pocketrealms.door.RealmDoorState;
import com.cyvitro.pocketrealms.door.binding.RealmDoorBinding;
import com.cyvitro.pocketrealms.door.binding.RealmDoorRecord;
import com.cyvitro.pocketrealms.door.binding.RealmDoorSavedData;
import com.cyvitro.pocketrealms.door.entity.RealmDoorBlockEntity;
import com.cyvitro.pocketrealms.network.PocketRealmsNetwork;
import com.cyvitro.pocketrealms.network.packet.ClientboundRealmGenerationProgressPacket;
import com.cyvitro.pocketrealms.realm.PocketRealmDimensions;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalBuilder;
import com.cyvitro.pocketrealms.realm.arrival.RealmArrivalData;
import com.cyvitro.pocketrealms.realm.data.PocketRealmRecord;
import com.cyvitro.pocketrealms.realm.data.PocketRealmSavedData;
import com.cyvitro.pocketrealms.realm.lifecycle.RealmLifecycleState;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/** Owns the side-effect-capable phases of pocket allocation and generation. */
public final class RealmGenerationService {
    /**
     * Must equal the text fail() builds from the exception thrown in FINAL_VALIDATION: simple
     * class name, ": ", then the message. repairRestartValidationFailure compares stored failure
     * text against it exactly. If that exception's type or message changes, these failures stop
     * matching and stay FAILED.
     */
    static final String RECOVERABLE_FINAL_VALIDATION_FAILURE =
            "IllegalStateException: Arrival complex failed final integrity validation";

    private RealmGenerationService() {
    }

    /**
     * Creates the transaction from the owner, the draft's door id and configuration, the chosen
     * mode and the game time of the player's level. Only an UNBOUND door is touched; a door in any
     * other state keeps its binding as it is.
     */
    public static RealmCreationTransaction begin(
            ServerPlayer player,
            RealmDraft draft,
            RealmDoorBlockEntity exteriorDoor) {
        MinecraftServer server = player.server;
        RealmGenerationSavedData jobs = RealmGenerationSavedData.get(server);
        // A true config value selects FULL_PREGENERATION, anything else PROGRESSIVE; the mode
        // later decides how BASE_TERRAIN walks chunks.
        RealmGenerationMode mode = PocketRealmsServerConfig.FULL_PREGENERATE_REALMS.get()
                ? RealmGenerationMode.FULL_PREGENERATION
                : RealmGenerationMode.PROGRESSIVE;
        RealmCreationTransaction transaction = jobs.create(
                player.getUUID(),
                draft.doorId(),
                draft.configuration(),
                mode,
                player.serverLevel().getGameTime());

        RealmDoorBinding binding = exteriorDoor.binding();
        if (binding.state() == RealmDoorState.UNBOUND) {
            // The realm id stays null because no realm is allocated yet. The revision is raised by
            // one so the changed binding is distinguishable from the old one.
            exteriorDoor.setBinding(new RealmDoorBinding(
                    binding.doorId(),
                    null,
                    binding.ownerId(),
                    RealmDoorState.VALIDATING,
                    binding.role(),
                    binding.settings(),
                    binding.bindingRevision() + 1L));
        }
        // Sent at once so the owner sees the new transaction before the first tick processes it.
        sendProgress(server, transaction);
        return transaction;
    }

    /**
     * Runs two passes. The first re-adds door ids to every realm: the internal door from arrival
     * data, never as primary, and each registry door that is not REVOKED. The second pass
     * reconciles finished transactions with their realm records.
     */
    public static void recover(MinecraftServer server) {
        PocketRealmSavedData realms = PocketRealmSavedData.get(server);
        RealmGenerationSavedData jobs = RealmGenerationSavedData.get(server);
        RealmDoorSavedData doorRegistry = RealmDoorSavedData.get(server);

        for (PocketRealmRecord realm : realms.realms()) {
            realm.arrivalData().ifPresent(arrival -> realms.addDoor(
                    realm.realmId(), arrival.internalDoorId(), false));
            for (RealmDoorRecord door : doorRegistry.doorsForRealm(realm.realmId())) {
                if (door.registryState() == RealmDoorRegistryState.REVOKED) {
                    continue;
                }
                // A registry door is made primary only when the realm record has no primary door
                // and the door's role is PRIMARY_ENTRANCE.
                boolean designatePrimary = realm.primaryDoorId().isEmpty()
                        && door.role() == RealmDoorRole.PRIMARY_ENTRANCE;
                realms.addDoor(realm.realmId(), door.doorId(), designatePrimary);
            }
        }

        // Transactions whose realm record is absent, or whose stage is neither COMPLETE nor
        // FAILED, are left untouched here.
        for (RealmCreationTransaction transaction : jobs.transactions()) {
            if (transaction.stage() == RealmGenerationStage.COMPLETE
                    && realms.getRealm(transaction.realmId()).isPresent()) {
                PocketRealmRecord realm = realms.getRealm(transaction.realmId()).orElseThrow();
                // A completed realm already in READY, ACTIVE or DORMANT needs no check.
                if (isEnterableLifecycle(realm.lifecycleState())) {
                    continue;
                }
                // A realm without arrival data counts as invalid and goes back to finalization.
                boolean valid = realm.arrivalData()
                        .map(arrival -> RealmArrivalBuilder.validateInfrastructure(
                                requirePocketSpace(server), realm, arrival))
                        .orElse(false);
                if (valid) {
                    realms.setLifecycleState(transaction.realmId(), RealmLifecycleState.READY);
                } else {
                    // The transaction is reopened through resumeFinalization and the realm marked
                    // FINALIZING. jobs.changed() is called because the transaction itself was
                    // modified.
                    transaction.resumeFinalization(server.overworld().getGameTime());
                    realms.setLifecycleState(transaction.realmId(), RealmLifecycleState.FINALIZING);
                    jobs.changed();
                }
            } else if (transaction.stage() == RealmGenerationStage.FAILED
                    && realms.getRealm(transaction.realmId()).isPresent()) {
                PocketRealmRecord realm = realms.getRealm(transaction.realmId()).orElseThrow();
                // If the repair succeeds, it has already set READY, so the FAILED assignment below
                // must be skipped.
                if (repairRestartValidationFailure(server, realms, jobs, transaction, realm)) {
                    continue;
                }
                realms.setLifecycleState(transaction.realmId(), RealmLifecycleState.FAILED);
            }
        }
    }

    /**
     * Turns a FAILED transaction back into a completed one, but only when the stored failure text
     * equals RECOVERABLE_FINAL_VALIDATION_FAILURE exactly and the realm has arrival data.
     * Infrastructure validation must pass, then the exterior door must bind. Only after both does
     * it add that door as primary, set READY and call recoverCompleted. A false return leaves the
     * caller to mark the realm FAILED.
     */
    private static boolean repairRestartValidationFailure(
            MinecraftServer server,
            PocketRealmSavedData realms,
            RealmGenerationSavedData jobs,
            RealmCreationTransaction transaction,
            PocketRealmRecord realm) {
        if (!RECOVERABLE_FINAL_VALIDATION_FAILURE.equals(transaction.failure())
                || realm.arrivalData().isEmpty()) {
            return false;
        }
        boolean infrastructureValid = RealmArrivalBuilder.validateInfrastructure(
                requirePocketSpace(server), realm, realm.arrivalData().orElseThrow());
        if (!infrastructureValid) {
            return false;
        }

        // A binding error is logged as a warning and turned into a false return rather than
        // propagated, so the rest of recover still runs.
        try {
            bindExteriorDoor(server, transaction);
        } catch (RuntimeException exception) {
            PocketRealmsMod.LOGGER.warn(
                    "Could not repair Realm Door linkage for {}", realm.realmId(), exception);
            return false;
        }

        realms.addDoor(realm.realmId(), transaction.exteriorDoorId(), true);
        realms.setLifecycleState(realm.realmId(), RealmLifecycleState.READY);
        transaction.recoverCompleted(
                RECOVERABLE_FINAL_VALIDATION_FAILURE, server.overworld().getGameTime());
        jobs.changed();
        PocketRealmsMod.LOGGER.info(
                "Repaired Realm Door linkage for {} after legacy restart validation failure",
                realm.realmId());
        return true;
    }

    /**
     * READY, ACTIVE and DORMANT are the states recover treats as usable without revalidation.
     */
    private static boolean isEnterableLifecycle(RealmLifecycleState state) {
        return state == RealmLifecycleState.READY
                || state == RealmLifecycleState.ACTIVE
                || state == RealmLifecycleState.DORMANT;
    }

    /**
     * Visits at most min(MAXIMUM_GENERATION_JOBS, active count) jobs and stops once the time
     * deadline passes. Each job gets an even share of the chunks left, with a floor of one.
     * Example with 10 chunks and 3 jobs: the first gets 10/3 = 3; if it uses 3, the second gets
     * 7/2 = 3; if that also uses 3, the third gets 4/1 = 4.
     */
    public static void tick(MinecraftServer server) {
        RealmGenerationSavedData jobs = RealmGenerationSavedData.get(server);
        List<RealmCreationTransaction> active = jobs.active();
        int jobBudget = Math.min(
                PocketRealmsServerConfig.MAXIMUM_GENERATION_JOBS.get(), active.size());
        int chunksRemaining = PocketRealmsServerConfig.GENERATION_CHUNKS_PER_TICK.get();
        // The millisecond setting is converted to nanoseconds, so 5 ms adds 5_000_000 to the
        // current nanoTime.
        long deadlineNanos = System.nanoTime()
                + PocketRealmsServerConfig.GENERATION_MILLIS_PER_TICK.get() * 1_000_000L;
        for (int i = 0; i < jobBudget && System.nanoTime() < deadlineNanos; i++) {
            RealmCreationTransaction transaction = active.get(i);
            try {
                int remainingJobs = jobBudget - i;
                int perJobBudget = Math.max(1, chunksRemaining / remainingJobs);
                int used = process(server, transaction, perJobBudget, deadlineNanos);
                chunksRemaining -= used;
                jobs.changed();
                // Non-terrain stages report 0 chunks used. Their progress is therefore sent only
                // on every twentieth server tick or when the transaction reaches a terminal stage.
                if (server.getTickCount() % 20 == 0 || used > 0 || transaction.terminal()) {
                    sendProgress(server, transaction);
                }
                // Once the shared chunk budget is spent, later jobs wait for the next tick.
                if (chunksRemaining <= 0) {
                    return;
                }
            } catch (RuntimeException failure) {
                fail(server, transaction, failure);
                jobs.changed();
                sendProgress(server, transaction);
            }
        }
    }

    /**
     * Performs the work of the transaction's current stage and returns the number of chunks
     * generated. Only BASE_TERRAIN returns a nonzero count. Each advance call names both the
     * expected current stage and the next one.
     */
    private static int process(
            MinecraftServer server,
            RealmCreationTransaction transaction,
            int chunkBudget,
            long deadlineNanos) {
        // The overworld game time is used as the timestamp for every stage change in this call.
        long gameTime = server.overworld().getGameTime();
        PocketRealmSavedData realms = PocketRealmSavedData.get(server);
        switch (transaction.stage()) {
            case VALIDATION -> transaction.advance(
                    RealmGenerationStage.VALIDATION,
                    RealmGenerationStage.COST_RESERVATION,
                    gameTime);
            case COST_RESERVATION -> transaction.advance(
                    RealmGenerationStage.COST_RESERVATION,
                    RealmGenerationStage.CELL_ALLOCATION,
                    gameTime);
            // Reuses an existing realm record, for example one reserved before a restart, or
            // reserves a new cell. The new cell uses the configured width, depth and margin, a
            // build height of -64 to 319 and the transaction's seed. Either way the stored seed
            // must match the transaction's.
            case CELL_ALLOCATION -> {
                PocketRealmRecord record = realms.getRealm(transaction.realmId())
                        .orElseGet(() -> realms.reserve(
                                transaction.realmId(),
                                transaction.ownerId(),
                                transaction.configuration().width(),
                                transaction.configuration().depth(),
                                PocketRealmsServerConfig.CELL_MARGIN.get(),
                                -64,
                                319,
                                transaction.terrainSeed(),
                                transaction.configuration()));
                requireMatchingTerrainSeed(record, transaction);
                // Records the cell's allocation index on the transaction, so BIOME_CONFIGURATION
                // can later check it against the realm record.
                transaction.allocated(record.allocationIndex(), gameTime);
                realms.setLifecycleState(transaction.realmId(), RealmLifecycleState.GENERATING);
                // Marks the exterior door GENERATING; markDoor quietly does nothing if the door
                // cannot be found.
                markDoor(server, transaction, RealmDoorState.GENERATING);
            }
            // Applies the same reserve-or-reuse step, then requires the record's allocation index
            // to equal the one stored in CELL_ALLOCATION. A realm re-reserved at a different index
            // fails the job instead of generating into the wrong cell.
            case BIOME_CONFIGURATION -> {
                PocketRealmRecord record = realms.getRealm(transaction.realmId())
                        .orElseGet(() -> realms.reserve(
                                transaction.realmId(),
                                transaction.ownerId(),
                                transaction.configuration().width(),
                                transaction.configuration().depth(),
                                PocketRealmsServerConfig.CELL_MARGIN.get(),
                                -64,
                                319,
                                transaction.terrainSeed(),
                                transaction.configuration()));
                requireMatchingTerrainSeed(record, transaction);
                if (record.allocationIndex() != transaction.allocationIndex()) {
                    throw new IllegalStateException(
                            "Recovered allocation does not match the creation transaction");
                }
                realms.setLifecycleState(transaction.realmId(), RealmLifecycleState.GENERATING);
                transaction.advance(
                        RealmGenerationStage.BIOME_CONFIGURATION,
                        RealmGenerationStage.BASE_TERRAIN,
                        gameTime);
            }
            case BASE_TERRAIN -> {
                PocketRealmRecord realm = realms.getRealm(transaction.realmId())
                        .orElseThrow(() -> new IllegalStateException(
                                "Generation allocation is missing"));
                ServerLevel level = server.getLevel(PocketRealmDimensions.POCKET_SPACE);
                if (level == null) {
                    throw new IllegalStateException("Pocket-space dimension is unavailable");
                }
                int generated = 0;
                // Three limits apply: this job's chunk share, the transaction's total and the tick
                // deadline. Whichever comes first ends the batch, and the next tick resumes from
                // completedChunks.
                while (generated < chunkBudget
                        && transaction.completedChunks() < transaction.totalChunks()
                        && System.nanoTime() < deadlineNanos) {
                    // Width in blocks is divided into whole chunks; for example, width 64 gives 4.
                    int widthChunks = transaction.configuration().width() / 16;
                    int cursor = transaction.completedChunks();
                    int chunkX;
                    int chunkZ;
                    if (transaction.mode() == RealmGenerationMode.PROGRESSIVE) {
                        // Progressive mode walks a three-chunk-wide grid around the centre chunk.
                        int centerX = Math.floorDiv(
                                realm.buildBounds().minX() + realm.buildBounds().maxX(), 32);
                        int centerZ = Math.floorDiv(
                                realm.buildBounds().minZ() + realm.buildBounds().maxZ(), 32);
                        chunkX = centerX - 1 + (cursor % 3);
                        chunkZ = centerZ - 1 + (cursor / 3);
                    } else {
                        // The cursor walks rows from the minimum chunk. With widthChunks 4, cursor
                        // 5 lands one chunk east and one chunk south of the corner.
                        chunkX = Math.floorDiv(realm.buildBounds().minX(), 16)
                                + cursor % widthChunks;
                        chunkZ = Math.floorDiv(realm.buildBounds().minZ(), 16)
                                + cursor / widthChunks;
                    }
                    // generateChunk throws if the computed chunk falls outside the build bounds,
                    // which fails the whole job.
                    RealmTerrainGenerator.generateChunk(
                            level, transaction, realm.buildBounds(), chunkX, chunkZ);
                    // Records progress on the transaction; the next loop pass reads
                    // completedChunks again as its cursor.
                    transaction.completeChunk(gameTime);
                    generated++;
                }
                // The stage only advances once every chunk is done; otherwise it stays in
                // BASE_TERRAIN for later ticks.
                if (transaction.completedChunks() == transaction.totalChunks()) {
                    transaction.advance(
                            RealmGenerationStage.BASE_TERRAIN,
                            RealmGenerationStage.CARVERS,
                            gameTime);
                }
                // The count is subtracted by tick from the chunk budget shared with later jobs.
                return generated;
            }
            // CARVERS through STRUCTURES only advance the stage; no world work is done for them
            // here.
            case CARVERS -> transaction.advance(
                    RealmGenerationStage.CARVERS, RealmGenerationStage.SURFACE, gameTime);
            case SURFACE -> transaction.advance(
                    RealmGenerationStage.SURFACE, RealmGenerationStage.ORES, gameTime);
            case ORES -> transaction.advance(
                    RealmGenerationStage.ORES, RealmGenerationStage.FEATURES, gameTime);
            case FEATURES -> transaction.advance(
                    RealmGenerationStage.FEATURES, RealmGenerationStage.STRUCTURES, gameTime);
            case STRUCTURES -> transaction.advance(
                    RealmGenerationStage.STRUCTURES,
                    RealmGenerationStage.BOUNDARY_FINALIZATION,
                    gameTime);
            case BOUNDARY_FINALIZATION -> {
                transaction.advance(
                        RealmGenerationStage.BOUNDARY_FINALIZATION,
                        RealmGenerationStage.ENTRY_AREA,
                        gameTime);
                // From this stage on the realm is reported as FINALIZING rather than GENERATING.
                realms.setLifecycleState(transaction.realmId(), RealmLifecycleState.FINALIZING);
            }
            case ENTRY_AREA -> {
                // prepareEntry produces the arrival data stored on the realm. REALM_CORE,
                // INTERNAL_DOOR and FINAL_VALIDATION read it through requireArrival, so this stage
                // must run before them.
                PocketRealmRecord realm = requireRealm(realms, transaction);
                ServerLevel level = requirePocketSpace(server);
                RealmArrivalData arrival = RealmArrivalBuilder.prepareEntry(level, realm);
                realms.setArrivalData(realm.realmId(), arrival);
                transaction.advance(
                        RealmGenerationStage.ENTRY_AREA, RealmGenerationStage.REALM_CORE, gameTime);
            }
            case REALM_CORE -> {
                PocketRealmRecord realm = requireRealm(realms, transaction);
                RealmArrivalBuilder.placeCore(
                        requirePocketSpace(server), realm, requireArrival(realm));
                transaction.advance(
                        RealmGenerationStage.REALM_CORE,
                        RealmGenerationStage.INTERNAL_DOOR,
                        gameTime);
            }
            case INTERNAL_DOOR -> {
                PocketRealmRecord realm = requireRealm(realms, transaction);
                RealmArrivalBuilder.placeInternalDoor(
                        requirePocketSpace(server), realm, requireArrival(realm));
                // The internal door joins the realm's door set but is not made primary.
                realms.addDoor(
                        realm.realmId(), requireArrival(realm).internalDoorId(), false);
                transaction.advance(
                        RealmGenerationStage.INTERNAL_DOOR,
                        RealmGenerationStage.PERMISSIONS,
                        gameTime);
            }
            case PERMISSIONS -> {
                PocketRealmRecord realm = requireRealm(realms, transaction);
                // Checks that the owner on the realm record still equals the transaction's owner
                // before the exterior door is bound to that owner.
                if (!realm.ownerId().equals(transaction.ownerId())) {
                    throw new IllegalStateException(
                            "Realm owner does not match creation transaction");
                }
                transaction.advance(
                        RealmGenerationStage.PERMISSIONS,
                        RealmGenerationStage.EXTERIOR_DOOR_BINDING,
                        gameTime);
            }
            case EXTERIOR_DOOR_BINDING -> {
                // The exterior door is bound and registered first, then added to the realm as its
                // primary door.
                bindExteriorDoor(server, transaction);
                realms.addDoor(transaction.realmId(), transaction.exteriorDoorId(), true);
                transaction.advance(
                        RealmGenerationStage.EXTERIOR_DOOR_BINDING,
                        RealmGenerationStage.INITIAL_SNAPSHOT,
                        gameTime);
            }
            case INITIAL_SNAPSHOT -> transaction.advance(
                    RealmGenerationStage.INITIAL_SNAPSHOT,
                    RealmGenerationStage.FINAL_VALIDATION,
                    gameTime);
            case FINAL_VALIDATION -> {
                PocketRealmRecord realm = requireRealm(realms, transaction);
                // A failed check throws the exception whose text matches
                // RECOVERABLE_FINAL_VALIDATION_FAILURE once fail() formats it.
                if (!RealmArrivalBuilder.validate(
                        requirePocketSpace(server), realm, requireArrival(realm))) {
                    throw new IllegalStateException(
                            "Arrival complex failed final integrity validation");
                }
                // The realm becomes READY before the transaction is marked COMPLETE.
                realms.setLifecycleState(transaction.realmId(), RealmLifecycleState.READY);
                transaction.advance(
                        RealmGenerationStage.FINAL_VALIDATION,
                        RealmGenerationStage.COMPLETE,
                        gameTime);
            }
            // Terminal stages do nothing; tick still reports them.
            case COMPLETE, FAILED -> {
            }
        }
        return 0;
    }

    /**
     * A mismatch means the stored realm would not be regenerated from the transaction's seed, so
     * the job is failed.
     */
    private static void requireMatchingTerrainSeed(
            PocketRealmRecord realm, RealmCreationTransaction transaction) {
        if (realm.terrainSeed() != transaction.terrainSeed()) {
            throw new IllegalStateException(
                    "Realm terrain seed does not match the creation transaction");
        }
    }

    private static PocketRealmRecord requireRealm(
            PocketRealmSavedData realms,
            RealmCreationTransaction transaction) {
        return realms.getRealm(transaction.realmId()).orElseThrow(() -> new IllegalStateException(
                "Creation transaction has no realm allocation"));
    }

    private static RealmArrivalData requireArrival(PocketRealmRecord realm) {
        return realm.arrivalData().orElseThrow(
                () -> new IllegalStateException("Realm arrival metadata is missing"));
    }

    private static ServerLevel requirePocketSpace(MinecraftServer server) {
        ServerLevel level = server.getLevel(PocketRealmDimensions.POCKET_SPACE);
        if (level == null) {
            throw new IllegalStateException("Pocket-space dimension is unavailable");
        }
        return level;
    }

    /**
     * Binds the placed exterior door to the transaction's realm and owner with state READY. The
     * registry record must carry a dimension, position and facing. The block at that position must
     * be a RealmDoorBlockEntity with the same door id. The block entity binding is replaced before
     * registerPlaced runs, and a false result from registerPlaced throws.
     */
    private static void bindExteriorDoor(
            MinecraftServer server, RealmCreationTransaction transaction) {
        RealmDoorRecord record = RealmDoorSavedData.get(server)
                .getDoor(transaction.exteriorDoorId())
                .orElseThrow(() -> new IllegalStateException(
                        "Exterior Realm Door registry record is missing"));
        if (record.dimension() == null || record.lowerPosition() == null
                || record.facing() == null) {
            throw new IllegalStateException("Exterior Realm Door is not placed");
        }
        ServerLevel level = server.getLevel(record.dimension());
        if (level == null) {
            throw new IllegalStateException("Exterior Realm Door dimension is unavailable");
        }
        // Loads the chunk so getBlockEntity can find the door even when it lies in an unloaded
        // area.
        level.getChunkAt(record.lowerPosition());
        if (!(level.getBlockEntity(record.lowerPosition())
                instanceof RealmDoorBlockEntity door)
                || !door.binding().doorId().equals(transaction.exteriorDoorId())) {
            throw new IllegalStateException(
                    "Exterior Realm Door block entity is missing or mismatched");
        }
        RealmDoorBinding binding = door.binding();
        RealmDoorBinding ready = new RealmDoorBinding(
                binding.doorId(),
                transaction.realmId(),
                transaction.ownerId(),
                RealmDoorState.READY,
                binding.role(),
                binding.settings(),
                binding.bindingRevision() + 1L);
        door.setBinding(ready);
        if (!RealmDoorSavedData.get(server)
                .registerPlaced(level, record.lowerPosition(), record.facing(), ready)) {
            throw new IllegalStateException(
                    "Exterior Realm Door identity collision during binding");
        }
    }

    /**
     * Stores the failure text as simple class name, ": ", then message; for example
     * "IllegalStateException: Realm owner does not match creation transaction". A null message
     * becomes "null" through string concatenation. The realm is marked FAILED only if a record
     * exists, since failures before CELL_ALLOCATION have none.
     */
    private static void fail(
            MinecraftServer server,
            RealmCreationTransaction transaction,
            RuntimeException failure) {
        long gameTime = server.overworld().getGameTime();
        transaction.fail(failure.getClass().getSimpleName() + ": " + failure.getMessage(), gameTime);
        PocketRealmSavedData realms = PocketRealmSavedData.get(server);
        if (realms.getRealm(transaction.realmId()).isPresent()) {
            realms.setLifecycleState(transaction.realmId(), RealmLifecycleState.FAILED);
        }
        markDoor(server, transaction, RealmDoorState.ERROR);
        PocketRealmsMod.LOGGER.error(
                "Realm generation failed for {}", transaction.realmId(), failure);
    }

    /**
     * Changes only the door's state and keeps its realm id and owner, raising the revision by one.
     * Unlike bindExteriorDoor it never throws. A missing record, position or level, or a
     * mismatched block entity, makes it do nothing, and the registerPlaced result is not checked.
     */
    private static void markDoor(
            MinecraftServer server,
            RealmCreationTransaction transaction,
            RealmDoorState state) {
        RealmDoorSavedData.get(server).getDoor(transaction.exteriorDoorId()).ifPresent(
                record -> {
                    if (record.dimension() == null || record.lowerPosition() == null) {
                        return;
                    }
                    ServerLevel level = server.getLevel(record.dimension());
                    if (level == null) {
                        return;
                    }
                    level.getChunkAt(record.lowerPosition());
                    if (level.getBlockEntity(record.lowerPosition()) instanceof RealmDoorBlockEntity door
                            && door.binding().doorId().equals(transaction.exteriorDoorId())) {
                        RealmDoorBinding binding = door.binding();
                        door.setBinding(new RealmDoorBinding(
                                binding.doorId(),
                                binding.realmId(),
                                binding.ownerId(),
                                state,
                                binding.role(),
                                binding.settings(),
                                binding.bindingRevision() + 1L));
                        RealmDoorSavedData.get(server).registerPlaced(
                                level,
                                record.lowerPosition(),
                                record.facing(),
                                door.binding());
                    }
                });
    }

    private static void sendProgress(
            MinecraftServer server, RealmCreationTransaction transaction) {
        // Progress goes only to the owner, and only while that player is online.
        ServerPlayer player = server.getPlayerList().getPlayer(transaction.ownerId());
        if (player != null) {
            PocketRealmsNetwork.CHANNEL.send(
                    ClientboundRealmGenerationProgressPacket.from(transaction),
                    PacketDistributor.PLAYER.with(player));
        }
    }
}
