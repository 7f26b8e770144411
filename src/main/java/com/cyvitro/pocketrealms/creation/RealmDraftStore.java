/*
 * Keeps drafts in memory, one per pair of player and door. Expiry is lazy: get drops an expired
 * draft, and purgeExpired sweeps the rest. update, validate and submit check, in order, that the
 * draft exists, that it is not yet submitted and that the revision matches. update and validate
 * push the expiry to the current game time plus the lifetime. Submitted drafts never expire and
 * are never purged.
 */
package com.cyvitro.pocketrealms.creation;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

public final class RealmDraftStore {
    /**
     * Equal only when both the owner and the door match, so a player has at most one draft per
     * door.
     */
    private record Key(UUID ownerId, UUID doorId) { }
    private final Map<Key, RealmDraft> drafts = new HashMap<>();
    private final long lifetimeTicks;
    /**
     * A lifetime of zero or less is rejected, because drafts would expire at once.
     */
    public RealmDraftStore(long lifetimeTicks) {
        if (lifetimeTicks <= 0L) {
            throw new IllegalArgumentException("Draft lifetime must be positive");
        }
        this.lifetimeTicks = lifetimeTicks;
    }
    /**
     * Overwrites any existing draft for the pair, even a submitted one. Math.addExact throws
     * ArithmeticException if the expiry overflows a long.
     */
    public RealmDraft createOrReplace(UUID ownerId, UUID doorId, long gameTime,
            RealmDraftConfiguration defaults) {
        RealmDraft draft = new RealmDraft(ownerId, doorId,
                Math.addExact(gameTime, lifetimeTicks), defaults);
        drafts.put(new Key(ownerId, doorId), draft);
        return draft;
    }
    /**
     * Removes an expired draft that is not submitted on read, so callers never see it.
     */
    public Optional<RealmDraft> get(UUID ownerId, UUID doorId, long gameTime) {
        Key key = new Key(ownerId, doorId);
        RealmDraft draft = drafts.get(key);
        if (draft != null && draft.status() != RealmDraftStatus.SUBMITTED
                && draft.expired(gameTime)) {
            drafts.remove(key);
            return Optional.empty();
        }
        return Optional.ofNullable(draft);
    }
    public RealmDraftOperationResult update(UUID ownerId, UUID doorId,
            long expectedRevision, long gameTime,
            RealmDraftConfiguration configuration) {
        RealmDraft draft = active(ownerId, doorId, gameTime);
        if (draft == null) {
            return RealmDraftOperationResult.NOT_FOUND;
        }
        if (draft.status() == RealmDraftStatus.SUBMITTED) {
            return RealmDraftOperationResult.ALREADY_SUBMITTED;
        }
        if (draft.revision() != expectedRevision) {
            return RealmDraftOperationResult.STALE_REVISION;
        }
        // The new expiry is the game time plus the lifetime; for example, 1000 + 12000 gives
        // 13000.
        draft.update(configuration, Math.addExact(gameTime, lifetimeTicks));
        return RealmDraftOperationResult.ACCEPTED;
    }

    public RealmDraftOperationResult validate(UUID ownerId, UUID doorId,
            long expectedRevision, long gameTime,
            Function<RealmDraftConfiguration, RealmValidationResult> validator) {
        RealmDraft draft = active(ownerId, doorId, gameTime);
        if (draft == null) {
            return RealmDraftOperationResult.NOT_FOUND;
        }
        if (draft.status() == RealmDraftStatus.SUBMITTED) {
            return RealmDraftOperationResult.ALREADY_SUBMITTED;
        }
        if (draft.revision() != expectedRevision) {
            return RealmDraftOperationResult.STALE_REVISION;
        }
        // The result is stored on the draft even when it is invalid, and the expiry is refreshed
        // either way.
        RealmValidationResult result = validator.apply(draft.configuration());
        draft.validate(result, Math.addExact(gameTime, lifetimeTicks));
        return result.valid() ? RealmDraftOperationResult.ACCEPTED
                : RealmDraftOperationResult.INVALID;
    }
    public RealmDraftOperationResult submit(UUID ownerId, UUID doorId,
            long expectedRevision, long gameTime) {
        RealmDraft draft = active(ownerId, doorId, gameTime);
        if (draft == null) {
            return RealmDraftOperationResult.NOT_FOUND;
        }
        if (draft.status() == RealmDraftStatus.SUBMITTED) {
            return RealmDraftOperationResult.ALREADY_SUBMITTED;
        }
        if (draft.revision() != expectedRevision) {
            return RealmDraftOperationResult.STALE_REVISION;
        }
        // Submission requires a stored validation that succeeded and a status of VALIDATED.
        if (draft.status() != RealmDraftStatus.VALIDATED
                || !draft.validation().valid()) {
            return RealmDraftOperationResult.INVALID;
        }
        draft.submit();
        return RealmDraftOperationResult.ACCEPTED;
    }
    /**
     * Returns how many drafts were removed, found by comparing the map size before and after.
     */
    public int purgeExpired(long gameTime) {
        int before = drafts.size();
        drafts.values().removeIf(draft -> draft.status() != RealmDraftStatus.SUBMITTED
                && draft.expired(gameTime));
        return before - drafts.size();
    }
    public int size() {
        return drafts.size();
    }
    private RealmDraft active(UUID ownerId, UUID doorId, long gameTime) {
        return get(ownerId, doorId, gameTime).orElse(null);
    }
}
