/*
 * Stages of a draft; only SUBMITTED drafts are exempt from expiry.
 */
package com.cyvitro.pocketrealms.creation;

public enum RealmDraftStatus {
    EDITING,
    VALIDATED,
    SUBMITTED
}
