/*
 * Tracks one owner's realm draft tied to a door id. The package-private update, validate and
 * submit calls move the status between EDITING, VALIDATED and SUBMITTED, and each successful call
 * raises the revision by one. Expiry is measured in game time, and update and validate both
 * replace the deadline.
 */
package com.cyvitro.pocketrealms.creation;

import java.util.UUID;

/** A mutable server-owned realm creation draft; every accepted change bumps its revision. */
public final class RealmDraft {
    private final UUID ownerId;
    private final UUID doorId;
    /**
     * Starts at 0 and only ever increases, once per successful update, validate or submit.
     */
    private long revision;
    private long expiresAtGameTime;
    private RealmDraftStatus status;
    private RealmDraftConfiguration configuration;
    private RealmValidationResult validation;

    public RealmDraft(UUID ownerId, UUID doorId, long expiresAtGameTime,
                      RealmDraftConfiguration configuration) {
        this.ownerId = ownerId;
        this.doorId = doorId;
        this.expiresAtGameTime = expiresAtGameTime;
        this.configuration = configuration;
        this.status = RealmDraftStatus.EDITING;
        // A new draft holds a passing result but stays EDITING. Submit still refuses until
        // validate has set VALIDATED.
        this.validation = RealmValidationResult.success();
    }

    public UUID ownerId() { return ownerId; }
    public UUID doorId() { return doorId; }
    public long revision() { return revision; }
    public long expiresAtGameTime() { return expiresAtGameTime; }
    public RealmDraftStatus status() { return status; }
    public RealmDraftConfiguration configuration() { return configuration; }
    public RealmValidationResult validation() { return validation; }

    /**
     * The comparison is inclusive: a draft expiring at 1000 already counts as expired when
     * gameTime is 1000.
     */
    public boolean expired(long gameTime) { return gameTime >= expiresAtGameTime; }

    /**
     * Any edit discards an earlier VALIDATED state, so the draft must be validated again before
     * submitting. A submitted draft rejects edits.
     */
    void update(RealmDraftConfiguration configuration, long newExpiration) {
        if (status == RealmDraftStatus.SUBMITTED) {
            throw new IllegalStateException("Submitted drafts are immutable");
        }
        this.configuration = configuration;
        this.expiresAtGameTime = newExpiration;
        this.status = RealmDraftStatus.EDITING;
        this.validation = RealmValidationResult.success();
        this.revision++;
    }

    void validate(RealmValidationResult result, long newExpiration) {
        validation = result;
        // A failing result sends the draft back to EDITING rather than to a separate failed state.
        status = result.valid() ? RealmDraftStatus.VALIDATED : RealmDraftStatus.EDITING;
        expiresAtGameTime = newExpiration;
        revision++;
    }

    void submit() {
        // Both the status and the stored result must agree before submission is allowed.
        if (status != RealmDraftStatus.VALIDATED || !validation.valid()) {
            throw new IllegalStateException("Draft must be validated before submission");
        }
        status = RealmDraftStatus.SUBMITTED;
        revision++;
    }
}
