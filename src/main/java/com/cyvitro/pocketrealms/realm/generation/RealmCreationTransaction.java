/*
 * Holds one realm's creation session: the identity, draft configuration with its hash, generation
 * mode and terrain seed are fixed at construction, while the stage, allocation index, chunk
 * counter and timestamps move forward through the stage methods. Each mutator checks the current
 * stage before changing anything and stamps the given game time. Callers drive a session by
 * calling allocated during CELL_ALLOCATION, completeChunk during BASE_TERRAIN and advance for the
 * other steps. save and load round-trip every field through a CompoundTag; load checks the stored
 * configuration hash and fills in a seed for schema-1 data.
 */
package com.cyvitro.pocketrealms.realm.generation;

import com.cyvitro.pocketrealms.creation.RealmDraftConfiguration;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.nbt.CompoundTag;

/**
 * Fixed terrain session inputs plus mutable stage progress.
 */
public final class RealmCreationTransaction {
    /**
     * Written into each saved tag; load accepts versions 1 up to this value, and only version 2
     * and later carry TerrainSeed.
     */
    public static final int SCHEMA_VERSION = 2;
    private final UUID realmId;
    private final UUID ownerId;
    private final UUID exteriorDoorId;
    private final RealmDraftConfiguration configuration;
    /**
     * Hash from RealmConfigurationCodec; the constructor requires exactly 64 characters, and load
     * recomputes and compares it.
     */
    private final String configurationHash;
    private final RealmGenerationMode mode;
    private final long terrainSeed;
    private RealmGenerationStage stage;
    /**
     * Stays -1 until allocated stores a non-negative cell index; the constructor rejects anything
     * below -1.
     */
    private int allocationIndex;
    private int completedChunks;
    /**
     * Chunk target fixed at creation; completeChunk refuses to raise completedChunks past it.
     */
    private final int totalChunks;
    private long createdGameTime;
    private long updatedGameTime;
    /**
     * Held as a private copy: both the constructor and save call copy, so no caller shares this
     * tag.
     */
    private CompoundTag consumedCosts;
    /**
     * An empty string means no failure; the constructor turns null into empty.
     */
    private String failure;

    public RealmCreationTransaction(
            UUID realmId,
            UUID ownerId,
            UUID exteriorDoorId,
            RealmDraftConfiguration configuration,
            RealmGenerationMode mode,
            long gameTime) {
        // Draws a fresh random seed, which is then saved, so later loads keep the same terrain.
        this(realmId, ownerId, exteriorDoorId, configuration, mode, gameTime, ThreadLocalRandom.current().nextLong());
    }

    RealmCreationTransaction(
            UUID realmId,
            UUID ownerId,
            UUID exteriorDoorId,
            RealmDraftConfiguration configuration,
            RealmGenerationMode mode,
            long gameTime,
            long terrainSeed) {
        // New sessions start at VALIDATION with no allocation and zero chunks. The total counts
        // whole 16-block chunks: width 64 by depth 48 gives 4 * 3 = 12 for full pregeneration, and
        // progressive mode caps that at 9. Width 40 truncates to 2 chunks. multiplyExact throws on
        // int overflow instead of wrapping.
        this(realmId, ownerId, exteriorDoorId, configuration, RealmConfigurationCodec.hash(configuration), mode,
                terrainSeed, RealmGenerationStage.VALIDATION, -1, 0,
                mode == RealmGenerationMode.FULL_PREGENERATION
                        ? Math.multiplyExact(configuration.width() / 16, configuration.depth() / 16)
                        : Math.min(9, Math.multiplyExact(configuration.width() / 16, configuration.depth() / 16)),
                gameTime, gameTime, new CompoundTag(), "");
    }

    private RealmCreationTransaction(
            UUID realmId,
            UUID ownerId,
            UUID exteriorDoorId,
            RealmDraftConfiguration configuration,
            String configurationHash,
            RealmGenerationMode mode,
            long terrainSeed,
            RealmGenerationStage stage,
            int allocationIndex,
            int completedChunks,
            int totalChunks,
            long createdGameTime,
            long updatedGameTime,
            CompoundTag consumedCosts,
            String failure) {
        // New and loaded sessions share this validation, so corrupted saved data fails here
        // instead of producing a half-built transaction.
        if (realmId == null || ownerId == null || exteriorDoorId == null || configuration == null || mode == null
                || stage == null || configurationHash == null || configurationHash.length() != 64) {
            throw new IllegalArgumentException("Creation transaction identity is incomplete");
        }
        // Rejects progress such as 10 completed of 9 total, or an allocation index below the -1
        // placeholder.
        if (allocationIndex < -1 || completedChunks < 0 || totalChunks < 0 || completedChunks > totalChunks) {
            throw new IllegalArgumentException("Creation transaction progress is invalid");
        }
        this.realmId = realmId;
        this.ownerId = ownerId;
        this.exteriorDoorId = exteriorDoorId;
        this.configuration = configuration;
        this.configurationHash = configurationHash;
        this.mode = mode;
        this.terrainSeed = terrainSeed;
        this.stage = stage;
        this.allocationIndex = allocationIndex;
        this.completedChunks = completedChunks;
        this.totalChunks = totalChunks;
        this.createdGameTime = createdGameTime;
        this.updatedGameTime = updatedGameTime;
        this.consumedCosts = consumedCosts.copy();
        this.failure = failure == null ? "" : failure;
    }

    public UUID realmId() { return realmId; }
    public UUID ownerId() { return ownerId; }
    public UUID exteriorDoorId() { return exteriorDoorId; }
    public RealmDraftConfiguration configuration() { return configuration; }
    public String configurationHash() { return configurationHash; }
    public RealmGenerationMode mode() { return mode; }
    /** Durable per-realm terrain seed. */
    public long terrainSeed() { return terrainSeed; }
    public RealmGenerationStage stage() { return stage; }
    public int allocationIndex() { return allocationIndex; }
    public int completedChunks() { return completedChunks; }
    public int totalChunks() { return totalChunks; }
    public long createdGameTime() { return createdGameTime; }
    public long updatedGameTime() { return updatedGameTime; }
    public String failure() { return failure; }

    public boolean terminal() {
        return stage == RealmGenerationStage.COMPLETE || stage == RealmGenerationStage.FAILED;
    }

    public RealmGenerationProgress progress() {
        return new RealmGenerationProgress(stage, completedChunks, totalChunks, failure);
    }

    /**
     * Moves from expected to next only if expected is the current stage and the session is not
     * COMPLETE or FAILED. next itself is not checked, so the caller decides the stage order.
     */
    public void advance(RealmGenerationStage expected, RealmGenerationStage next, long gameTime) {
        if (stage != expected || terminal()) {
            throw new IllegalStateException("Invalid generation stage transition");
        }
        stage = next;
        updatedGameTime = gameTime;
    }

    public void allocated(int index, long gameTime) {
        // Records the allocated cell and jumps straight to BIOME_CONFIGURATION. A negative index
        // is refused because -1 already means unallocated.
        if (stage != RealmGenerationStage.CELL_ALLOCATION || index < 0) {
            throw new IllegalStateException("Transaction is not awaiting cell allocation");
        }
        allocationIndex = index;
        stage = RealmGenerationStage.BIOME_CONFIGURATION;
        updatedGameTime = gameTime;
    }

    public void completeChunk(long gameTime) {
        // Counts one chunk per call during BASE_TERRAIN; with totalChunks 9, the tenth call
        // throws.
        if (stage != RealmGenerationStage.BASE_TERRAIN || completedChunks >= totalChunks) {
            throw new IllegalStateException("Transaction is not generating a chunk");
        }
        completedChunks++;
        updatedGameTime = gameTime;
    }

    /**
     * Reopens a COMPLETE session at ENTRY_AREA, which makes terminal() false again so the session
     * counts as active.
     */
    public void resumeFinalization(long gameTime) {
        if (stage != RealmGenerationStage.COMPLETE) {
            throw new IllegalStateException("Only a completed terrain transaction may resume finalization");
        }
        stage = RealmGenerationStage.ENTRY_AREA;
        updatedGameTime = gameTime;
    }

    /**
     * Accepts any current stage, including terminal ones. It keeps at most the first 1024
     * characters of the detail, and null becomes a generic message.
     */
    public void fail(String detail, long gameTime) {
        failure = detail == null ? "Unknown generation failure" : detail.substring(0, Math.min(detail.length(), 1024));
        stage = RealmGenerationStage.FAILED;
        updatedGameTime = gameTime;
    }

    public void recoverCompleted(String expectedFailure, long gameTime) {
        // Turns FAILED back into COMPLETE only when the caller names the exact stored failure
        // text, so a different failure recorded in the meantime is not cleared.
        if (stage != RealmGenerationStage.FAILED || expectedFailure == null || !failure.equals(expectedFailure)) {
            throw new IllegalStateException("Only the matching recoverable final-validation failure may be completed");
        }
        stage = RealmGenerationStage.COMPLETE;
        failure = "";
        updatedGameTime = gameTime;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("SchemaVersion", SCHEMA_VERSION);
        tag.putUUID("RealmId", realmId);
        tag.putUUID("OwnerId", ownerId);
        tag.putUUID("ExteriorDoorId", exteriorDoorId);
        tag.put("Configuration", RealmConfigurationCodec.save(configuration));
        tag.putString("ConfigurationHash", configurationHash);
        tag.putString("Mode", mode.name());
        tag.putLong("TerrainSeed", terrainSeed);
        tag.putString("Stage", stage.name());
        tag.putInt("AllocationIndex", allocationIndex);
        tag.putInt("CompletedChunks", completedChunks);
        tag.putInt("TotalChunks", totalChunks);
        tag.putLong("CreatedGameTime", createdGameTime);
        tag.putLong("UpdatedGameTime", updatedGameTime);
        tag.put("ConsumedCosts", consumedCosts.copy());
        // Failure is left out when empty; load reads a missing string as empty.
        if (!failure.isEmpty()) tag.putString("Failure", failure);
        return tag;
    }

    public static RealmCreationTransaction load(CompoundTag tag) {
        // A missing SchemaVersion reads as 0 and is rejected.
        int schema = tag.getInt("SchemaVersion");
        if (schema < 1 || schema > SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported creation transaction schema");
        }
        RealmDraftConfiguration configuration = RealmConfigurationCodec.load(tag.getCompound("Configuration"));
        String storedHash = tag.getString("ConfigurationHash");
        // Recomputing the hash detects a Configuration tag that no longer matches the one the
        // session was created with.
        if (!RealmConfigurationCodec.hash(configuration).equals(storedHash)) {
            throw new IllegalArgumentException("Creation transaction configuration hash mismatch");
        }
        // Schema-1 tags lack TerrainSeed, so a seed is derived from the realm id. The constructor
        // then rechecks identity and progress, and valueOf throws on an unknown mode or stage
        // name.
        return new RealmCreationTransaction(
                tag.getUUID("RealmId"),
                tag.getUUID("OwnerId"),
                tag.getUUID("ExteriorDoorId"),
                configuration,
                storedHash,
                RealmGenerationMode.valueOf(tag.getString("Mode")),
                schema >= 2 ? tag.getLong("TerrainSeed") : migrationSeed(tag.getUUID("RealmId")),
                RealmGenerationStage.valueOf(tag.getString("Stage")),
                tag.getInt("AllocationIndex"),
                tag.getInt("CompletedChunks"),
                tag.getInt("TotalChunks"),
                tag.getLong("CreatedGameTime"),
                tag.getLong("UpdatedGameTime"),
                tag.getCompound("ConsumedCosts"),
                tag.getString("Failure"));
    }

    /**
     * Gives older data a deterministic seed: the XOR of the UUID halves is passed through
     * RealmBiomeResolver.mix, so a realm gets the same seed on every load.
     */
    private static long migrationSeed(UUID realmId) {
        return RealmBiomeResolver.mix(realmId.getMostSignificantBits() ^ realmId.getLeastSignificantBits());
    }
}
