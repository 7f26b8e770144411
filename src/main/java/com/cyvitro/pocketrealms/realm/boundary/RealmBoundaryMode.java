/*
 * Five named ways a realm's boundary can appear or behave.
 */
package com.cyvitro.pocketrealms.realm.boundary;

public enum RealmBoundaryMode
{
    INVISIBLE_WALL,
    VISIBLE_BARRIER,
    TELEPORT_BACK,
    TERRAIN_BORDER,
    VOID_WITH_RESCUE
}
