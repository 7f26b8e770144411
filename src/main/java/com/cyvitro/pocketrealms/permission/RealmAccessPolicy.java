/*
 * Saved by name and sent by ordinal, so renaming or reordering breaks data.
 */
package com.cyvitro.pocketrealms.permission;

public enum RealmAccessPolicy { PRIVATE, INVITE_ONLY, TEAM, PUBLIC, REDSTONE_CONTROLLED, KEY_REQUIRED, LOCKED }
