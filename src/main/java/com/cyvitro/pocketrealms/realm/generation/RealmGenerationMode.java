/*
 * Selects how many chunks a creation transaction counts: every one, or at most nine.
 */
package com.cyvitro.pocketrealms.realm.generation;

public enum RealmGenerationMode { FULL_PREGENERATION, PROGRESSIVE }
