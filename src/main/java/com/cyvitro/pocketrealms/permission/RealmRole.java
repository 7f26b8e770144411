package com.cyvitro.pocketrealms.permission;

/** Role of a player within a realm. Numeric ordinals are never used for policy. */
public enum RealmRole { OWNER, ADMINISTRATOR, BUILDER, OPERATOR, VISITOR, BANNED }
