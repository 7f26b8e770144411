/*
 * Names the four modes that decide when a snapshot is refreshed.
 */
package com.cyvitro.pocketrealms.snapshot;

public enum SnapshotRefreshMode {
    MANUAL,
    PERIODIC,
    DIRTY_THRESHOLD,
    LIVE_INCREMENTAL
}
