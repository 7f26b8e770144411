/*
 * Possible outcomes of a draft operation, from ACCEPTED to ALREADY_SUBMITTED.
 */
package com.cyvitro.pocketrealms.creation;

public enum RealmDraftOperationResult {
    ACCEPTED, NOT_FOUND, EXPIRED, STALE_REVISION, FORBIDDEN, INVALID, ALREADY_SUBMITTED
}
